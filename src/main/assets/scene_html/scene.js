/*
 * Scene page script. The app serves androidvars.js (the gRaldaTorGlobal* variables) and the scene
 * image at gRaldaTorGlobalSceneImage; the page talks back through native:// links, which the app
 * intercepts: native://status/tagfetchcomplete once the scene is shown, native://nav/toggle on a tap.
 */
(function () {
    function send(url) {
        window.location.href = url;
    }

    function showMessage(text) {
        var box = document.getElementById('scene-message');
        if (!text) {
            box.style.display = 'none';
            return;
        }
        var side = Math.min(window.innerWidth, window.innerHeight);
        var size = (typeof gRaldaTorGlobalSpecSizeMax === 'number' ? gRaldaTorGlobalSpecSizeMax : 0.2) * side;
        box.textContent = text;
        box.style.fontSize = Math.max(12, Math.round(size / 4)) + 'px';
        box.style.display = 'block';
    }

    window.addEventListener('load', function () {
        var image = document.getElementById('scene-image');
        var done = false;
        var complete = function () {
            if (!done) {
                done = true;
                send('native://status/tagfetchcomplete');
            }
        };

        if (typeof gRaldaTorGlobalSceneTitle === 'string') {
            document.title = gRaldaTorGlobalSceneTitle;
            image.alt = gRaldaTorGlobalSceneTitle;
        }
        showMessage(typeof gRaldaTorGlobalSpecMessage === 'string' ? gRaldaTorGlobalSpecMessage : '');

        image.onload = complete;
        image.onerror = complete;
        if (typeof gRaldaTorGlobalSceneImage === 'string' && gRaldaTorGlobalSceneUuid) {
            image.src = gRaldaTorGlobalSceneImage;
        } else {
            complete();
        }

        document.body.addEventListener('click', function () {
            send('native://nav/toggle');
        });
    });

    // The slide show calls these when its page comes into view or leaves it.
    window.pageSelected = function () {
        document.body.className += ' selected';
    };
    window.pageUnselected = function () {
        document.body.className = document.body.className.replace(/\s*selected/g, '');
    };
})();
