/*
 * Scene page script. The app serves androidvars.js (the gRaldaTorGlobal* variables) and the scene
 * image at gRaldaTorGlobalSceneImage. The page fetches the scene's tags from the backend of its
 * target (gRaldaTorGlobalSandbox; afresh when gRaldaTorGlobalRebuildTags), draws each at its place
 * on the image and shows a tag's text and link when the tag is tapped. It talks back through
 * native:// links, which the app intercepts: native://status/tagfetchcomplete once the image and
 * its tags are shown, native://nav/toggle on a tap outside the tags.
 */
(function () {
    var API = ['https://api.service.example/', 'http://sandbox-api.service.example:8080/app/'];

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

    // The scene's tags from GET api/scene/<uuid>?scope=tags; none when the request fails.
    function fetchTags(done) {
        var url = API[gRaldaTorGlobalSandbox ? 1 : 0] + 'api/scene/' + encodeURIComponent(gRaldaTorGlobalSceneUuid) + '?scope=tags';
        if (gRaldaTorGlobalRebuildTags) {
            url += '&_=' + new Date().getTime();
        }
        var xhr = new XMLHttpRequest();
        xhr.open('GET', url);
        xhr.onload = function () {
            var tags = [];
            try {
                tags = xhr.status === 200 ? JSON.parse(xhr.responseText).results.tags || [] : [];
            } catch (e) {
            }
            done(tags);
        };
        xhr.onerror = function () {
            done([]);
        };
        xhr.send();
    }

    // The bubble of the tapped tag: its text, and its link to open.
    function showBubble(tag, marker) {
        var bubble = document.getElementById('tag-bubble');
        bubble.innerHTML = '';
        if (tag.description) {
            var text = document.createElement('div');
            text.textContent = tag.description;
            bubble.appendChild(text);
        }
        if (tag.link) {
            var link = document.createElement('a');
            link.href = tag.link;
            link.textContent = tag.link;
            bubble.appendChild(link);
        }
        bubble.style.left = marker.style.left;
        bubble.style.top = (marker.offsetTop + marker.offsetHeight) + 'px';
        bubble.style.display = 'block';
    }

    // Each tag's marker at the centre of its box, the box in fractions of the image.
    function drawTags(image, tags) {
        var scene = document.getElementById('scene');
        for (var i = 0; i < tags.length; i++) {
            var tag = tags[i];
            var marker = document.createElement('div');
            marker.className = 'tag';
            marker.tag = tag;
            marker.onclick = function (event) {
                event.stopPropagation();
                showBubble(this.tag, this);
            };
            scene.appendChild(marker);
        }
        var place = function () {
            var markers = scene.getElementsByClassName('tag');
            for (var i = 0; i < markers.length; i++) {
                var box = markers[i].tag.box;
                markers[i].style.left = Math.round(image.offsetLeft + image.width * (box.x1 + box.x2) / 2) + 'px';
                markers[i].style.top = Math.round(image.offsetTop + image.height * (box.y1 + box.y2) / 2) + 'px';
            }
        };
        place();
        window.addEventListener('resize', place);
    }

    window.addEventListener('load', function () {
        var image = document.getElementById('scene-image');
        var bubble = document.createElement('div');
        var done = false;
        var loaded = false;
        var tags = null;
        var complete = function () {
            if (!done) {
                done = true;
                send('native://status/tagfetchcomplete');
            }
        };
        var show = function () {
            if (loaded && tags) {
                drawTags(image, tags);
                complete();
            }
        };

        if (typeof gRaldaTorGlobalSceneTitle === 'string') {
            document.title = gRaldaTorGlobalSceneTitle;
            image.alt = gRaldaTorGlobalSceneTitle;
        }
        showMessage(typeof gRaldaTorGlobalSpecMessage === 'string' ? gRaldaTorGlobalSpecMessage : '');

        bubble.id = 'tag-bubble';
        bubble.onclick = function (event) {
            event.stopPropagation();
        };
        document.getElementById('scene').appendChild(bubble);

        image.onload = image.onerror = function () {
            loaded = true;
            show();
        };
        if (typeof gRaldaTorGlobalSceneImage === 'string' && gRaldaTorGlobalSceneUuid) {
            image.src = gRaldaTorGlobalSceneImage;
            fetchTags(function (list) {
                tags = list;
                show();
            });
        } else {
            complete();
        }

        document.body.addEventListener('click', function () {
            bubble.style.display = 'none';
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
