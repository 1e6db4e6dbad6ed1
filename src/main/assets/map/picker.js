// The web map of MapPickerActivity (a tap chooses a point and goes to the AvaBanMap bridge) and of
// LocationMapPreview (display only, no bridge). The app calls setInitial after each load and
// retryTiles from its Retry button.
(function () {
    var map = L.map('map', { zoomControl: false, attributionControl: false, worldCopyJump: true, minZoom: 2 })
        .setView([30, 50], 4);
    var tiles = L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', { maxZoom: 19 }).addTo(map);
    var errorBox = document.getElementById('error');
    var marker = null;
    var preview = false;
    var controls = false;
    var failed = false;

    // A failed tile shows the error text until a later round of tiles loads without failures.
    tiles.on('loading', function () { failed = false; });
    tiles.on('tileerror', function () { failed = true; errorBox.hidden = false; });
    tiles.on('load', function () { if (!failed) errorBox.hidden = true; });

    function escape(text) {
        var box = document.createElement('div');
        box.textContent = text || '';
        return box.innerHTML;
    }

    function place(latlng) {
        if (marker) marker.setLatLng(latlng);
        else marker = L.marker(latlng, {
            icon: L.divIcon({ className: 'point', iconSize: [22, 22] }), interactive: false, keyboard: false,
        }).addTo(map);
    }

    // Texts, direction and mode come with the first call; the controls are built once.
    function applyStrings(s) {
        var rtl = s.lang === 'fa' || s.lang === 'ar';
        document.documentElement.lang = s.lang || 'en';
        document.documentElement.dir = rtl ? 'rtl' : 'ltr';
        errorBox.textContent = s.error || '';
        map.getContainer().setAttribute('aria-label', s.label || '');
        if (controls) return;
        controls = true;
        preview = s.preview === true;
        if (preview) {
            ['dragging', 'touchZoom', 'doubleClickZoom', 'scrollWheelZoom', 'boxZoom', 'keyboard']
                .forEach(function (name) { map[name].disable(); });
        } else {
            L.control.zoom({
                position: rtl ? 'topleft' : 'topright', zoomInTitle: s.zoomIn, zoomOutTitle: s.zoomOut,
            }).addTo(map);
        }
        L.control.attribution({ position: rtl ? 'bottomleft' : 'bottomright', prefix: false })
            .addAttribution('&copy; <a href="https://www.openstreetmap.org/copyright">' + escape(s.attribution) + '</a>')
            .addTo(map);
    }

    // Moves the view and the marker only; it never reports a selection.
    window.setInitial = function (lat, lon, hasPoint, strings) {
        applyStrings(strings || {});
        if (hasPoint) {
            place([lat, lon]);
            map.setView([lat, lon], Math.max(map.getZoom(), 15));
        } else if (marker) {
            marker.remove();
            marker = null;
        }
    };

    window.retryTiles = function () {
        errorBox.hidden = true;
        tiles.redraw();
    };

    map.on('click', function (e) {
        if (preview || !window.AvaBanMap) return;
        place(e.latlng);
        var point = e.latlng.wrap();
        window.AvaBanMap.selected(point.lat, point.lng);
    });
})();
