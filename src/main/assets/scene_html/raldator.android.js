/*
 * Local stand-in for the embed script (jse/raldator.js) in tag web pages. It reports to the app
 * through console messages, which the app reads:
 *   thinglinkpostmessage:/resize/<width>/<height>   the page size in CSS pixels
 *   thinglinkpostmessage:/windowopen/<url>          a window the page wants to open
 *   thinglinkpostmessage:/tagClick/<target>         a tap on the page
 */
(function () {
    var prefix = 'thinglinkpostmessage:/';
    var lastSize = '';

    function reportSize() {
        if (!document.body) {
            return;
        }
        var rect = document.body.getBoundingClientRect();
        var size = Math.round(rect.width) + '/' + Math.round(rect.height);
        if (size !== lastSize) {
            lastSize = size;
            console.log(prefix + 'resize/' + size);
        }
    }

    window.open = function (url) {
        console.log(prefix + 'windowopen/' + url);
        return null;
    };

    window.addEventListener('load', function () {
        reportSize();
        document.body.addEventListener('click', function (event) {
            var target = event.target && event.target.id ? event.target.id : '';
            console.log(prefix + 'tagClick/' + target);
        });
    });
    window.addEventListener('resize', reportSize);
})();
