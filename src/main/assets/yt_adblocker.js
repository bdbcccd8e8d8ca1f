// YouTube ad-block payload, registered for every origin: it acts on YouTube hosts only.
// While __STEALTH_YT_ADBLOCK_FORCED__ is true it skips ads, runs an ad video to its end and hides
// ad slots; while __STEALTH_YT_SHORTS_AUTONEXT__ is true a Short that ends moves on to the next.
(function () {
    var host = '';
    try { host = String(location.hostname || '').toLowerCase(); } catch (_) {}
    var onYt = host === 'youtube.com' || host.indexOf('.youtube.com') !== -1
        || host === 'youtu.be' || host.indexOf('.youtu.be') !== -1
        || host === 'youtube-nocookie.com' || host.indexOf('.youtube-nocookie.com') !== -1
        || host.indexOf('youtube-ui.l.google.com') !== -1;
    if (!onYt || window.__stealthYtAdBlocker) { return; }
    window.__stealthYtAdBlocker = true;

    var SKIP_BUTTONS = '.ytp-ad-skip-button, .ytp-ad-skip-button-modern, .ytp-skip-ad-button';
    var AD_SLOTS = 'ytd-ad-slot-renderer, ytd-in-feed-ad-layout-renderer, ytd-promoted-sparkles-web-renderer, '
        + 'ytm-promoted-sparkles-web-renderer, ytd-player-legacy-desktop-watch-ads-renderer, #player-ads, #masthead-ad';

    function onShorts() {
        return location.pathname.indexOf('/shorts') === 0;
    }

    function blockAds() {
        if (window.__STEALTH_YT_ADBLOCK_FORCED__ !== true) { return; }
        var buttons = document.querySelectorAll(SKIP_BUTTONS);
        for (var i = 0; i < buttons.length; i++) {
            try { buttons[i].click(); } catch (_) {}
        }
        var player = document.querySelector('.html5-video-player');
        if (player && (player.classList.contains('ad-showing') || player.classList.contains('ad-interrupting'))) {
            var video = player.querySelector('video');
            if (video && isFinite(video.duration) && video.currentTime < video.duration) {
                video.currentTime = video.duration;
            }
        }
        var slots = document.querySelectorAll(AD_SLOTS);
        for (var j = 0; j < slots.length; j++) {
            slots[j].style.setProperty('display', 'none', 'important');
        }
    }

    function prepareShorts() {
        // A looping Short never ends, so looping is turned off while auto-next is on.
        if (window.__STEALTH_YT_SHORTS_AUTONEXT__ !== true || !onShorts()) { return; }
        var videos = document.querySelectorAll('video');
        for (var i = 0; i < videos.length; i++) { videos[i].loop = false; }
    }

    // Media events don't bubble, so 'ended' is caught on its way down.
    document.addEventListener('ended', function () {
        if (window.__STEALTH_YT_SHORTS_AUTONEXT__ !== true || !onShorts()) { return; }
        var next = document.querySelector('#navigation-button-down button, button[aria-label="Next video"]');
        if (next) { next.click(); } else { window.scrollBy(0, window.innerHeight); }
    }, true);

    var queued = false;
    function schedule() {
        if (queued) { return; }
        queued = true;
        setTimeout(function () {
            queued = false;
            blockAds();
            prepareShorts();
        }, 100);
    }

    new MutationObserver(schedule).observe(document.documentElement, {
        childList: true,
        subtree: true,
        attributes: true,
        attributeFilter: ['class']
    });
    schedule();
})();
