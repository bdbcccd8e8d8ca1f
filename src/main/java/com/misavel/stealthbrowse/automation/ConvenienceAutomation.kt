/*
 * Builds one JavaScript program from the user's saved preferences and runs it in the page loaded
 * in a WebView. The program dismisses cookie-consent banners, hides app-install prompts, clicks
 * video-ad skip buttons, adds a password "Generate" button and offers a translate button. The
 * Kotlin side reads each flag from the default SharedPreferences and writes its boolean straight
 * into the script text, so a changed preference reaches a page only on the next injection. Inside
 * the script, each feature block is guarded by its flag and runs its own repeat scans through
 * timers and MutationObservers. These blocks share a few helper functions and the
 * data-stealth-hidden marker attribute.
 */
package com.misavel.stealthbrowse.automation

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView
import androidx.preference.PreferenceManager
import com.misavel.stealthbrowse.browser.ExternalAppNavigator

/**
 * Keeps only the Context, which it uses to read preferences and to ask ExternalAppNavigator about
 * the current URL. No per-page state lives here, so one instance can inject into any number of
 * WebViews and page loads.
 */
class ConvenienceAutomation(private val context: Context) {
    /**
     * Every getter below reads this object again on each call, so each injection sees the latest
     * stored values. A key that has never been written falls back to the default named in its
     * getter.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Safe to call again on the same page only in part. Style blocks, the translate button and
     * per-field Generate buttons are guarded by ids or data attributes, but timers,
     * MutationObservers and document listeners are added anew on every call. Within one injection,
     * bursts of DOM mutations are coalesced: each scan scheduler keeps a queued flag, so at most
     * one idle callback or timeout per feature is pending. currentUrl is used only for the
     * ExternalAppNavigator check.
     */
    fun injectConvenienceFeatures(webView: WebView, currentUrl: String? = null) {
        // When the master switch is off, nothing is evaluated at all. None of the per-feature
        // flags then matter, and anything an earlier injection installed in the page stays in
        // place.
        if (!isConvenienceEnabled()) return

        // Because this is false, the script's auto-dark block always takes its remove branch.
        // syncAutoDarkMode strips any inversion filter and marker attributes left by an earlier
        // injection, and it does nothing if the root carries no marker, whatever the system theme.
        val allowAutoDarkMode = false // Automatic page-wide filters are always disabled.
        // Needs both the user toggle and a false answer from ExternalAppNavigator for this URL.
        // When the answer is true, the whole app-prompt block is skipped for this injection,
        // including meta-tag removal and store-link click interception. Inside the script, a host
        // is also excluded when it equals a listed site or ends with a dot plus that site, so
        // a.b.site is excluded when site is listed.
        val allowAppPromptBlocking = isBlockAppInstallPromptsEnabled() &&
            !ExternalAppNavigator.shouldRelaxProtections(currentUrl, context)
        // A generic selector match counts as a cookie banner only when it passes every one of
        // these checks. It is not a structural tag and not already hidden. It is visible: larger
        // than 2x2 px and not fully transparent. It holds no password, email or search field,
        // textarea, video or captcha frame. It has 12 to 2500 characters containing cookie
        // wording, plus a consent-action control labelled in under 80 characters. Finally, it is a
        // layer, sits in a dialog, or has a layer within 4 ancestors. For example, an absolute div
        // with z-index 9 is not a layer, while one with z-index 10 is.
        val allowCookieAutomation = isAutoDismissCookiesEnabled()

        // The cookie pass collects visible vendor containers plus the first 600 generic matches
        // that qualify, and it skips any element nested in one already found. For each banner,
        // clickWithin tries, in order, a reject-labelled control, a vendor reject selector, an
        // exact accept label, then a vendor accept selector; if nothing visible is clicked, the
        // banner is hidden instead. 150 ms later it hides the banner if it is still shown, removes
        // its backdrops and clears scroll locks. The first round that finds any banner sets
        // cookieDismissed, which turns later retries at 400, 1200 and 3000 ms, and observer-driven
        // scans, into no-ops.
        val script = """
            (function() {
                const convenience = {
                    autoDismissCookieBanners: $allowCookieAutomation,
                    autoSkipVideoAds: ${isAutoSkipVideoAdsEnabled()},
                    blockAppInstallPrompts: $allowAppPromptBlocking,
                    autoDarkMode: $allowAutoDarkMode,
                    autoTranslate: ${isAutoTranslateEnabled()},
                    smartFormFill: ${isSmartFormFillEnabled()},
                    passwordGenerator: ${isPasswordGeneratorEnabled()}
                };
                
                function stealthTextOf(el) {
                    try {
                        return (el.innerText || el.textContent || '').replace(/\s+/g, ' ').trim();
                    } catch (e) { return ''; }
                }

                function stealthIsDisplayed(el) {
                    if (!el || el.nodeType !== 1) return false;
                    var cs = window.getComputedStyle(el);
                    if (cs.display === 'none' || cs.visibility === 'hidden') return false;
                    if (parseFloat(cs.opacity) === 0) return false;
                    var rect = el.getBoundingClientRect();
                    return rect.width > 2 && rect.height > 2;
                }

                // A "layer" is an element that floats over page content (fixed/sticky, or
                // absolute with a stacking order). Banners and consent walls are layers;
                // page sections, footers, and forms are not.
                function stealthIsLayer(el) {
                    if (!el || el.nodeType !== 1) return false;
                    var cs = window.getComputedStyle(el);
                    var pos = cs.position;
                    if (pos === 'fixed' || pos === 'sticky') return true;
                    if (pos === 'absolute') {
                        var z = parseInt(cs.zIndex, 10);
                        return !isNaN(z) && z >= 10;
                    }
                    return false;
                }

                function stealthNearestLayer(el, maxDepth) {
                    var node = el;
                    var depth = 0;
                    while (node && node.nodeType === 1 && node !== document.body && depth <= (maxDepth || 4)) {
                        if (stealthIsLayer(node)) return node;
                        node = node.parentElement;
                        depth++;
                    }
                    return null;
                }

                var STEALTH_STRUCTURAL_TAGS = { HTML: 1, BODY: 1, MAIN: 1, HEADER: 1, NAV: 1, FOOTER: 1, FORM: 1, ARTICLE: 1 };

                function stealthHideElement(el) {
                    if (!el || !el.style) return;
                    el.style.setProperty('display', 'none', 'important');
                    el.style.setProperty('visibility', 'hidden', 'important');
                    el.style.setProperty('opacity', '0', 'important');
                    el.style.setProperty('pointer-events', 'none', 'important');
                    el.setAttribute('aria-hidden', 'true');
                    el.setAttribute('data-stealth-hidden', 'true');
                }

                if (convenience.autoDismissCookieBanners) {
                    var cookieDismissed = false;
                    var cookieScanDeadline = Date.now() + 20000;

                    var COOKIE_WORDING = /\b(cookies?|consent|gdpr|ccpa|datenschutz|donn[ée]es personnelles|privacidad|rgpd|dsgvo|tracking technolog|utilizzo dei cookie|uso de cookies)\b/i;
                    var CONSENT_ACTION = /\b(accept|agree|allow|ok(ay)?|got it|understand|understood|reject|decline|deny|refuse|disagree|manage|preferences|settings|options|customi[sz]e|continue|close|dismiss|akzeptieren|ablehnen|zustimmen|einstellungen|accepter|refuser|param[èe]tres|aceptar|rechazar|configurar|accetta|rifiuta|akkoord|weigeren)\b/i;
                    var REJECT_WORD = /\b(reject|decline|refuse|deny|disagree|ablehnen|verweigern|refuser|rechazar|rifiuta|weigeren|afwijzen|odm[íi]tnout|odrzu[ćc])\b/i;
                    var NECESSARY_WORD = /\b(necessary|essential|required|strictly|notwendig|erforderlich|n[ée]cessaires?|necesarias?|necessari)\b/i;
                    var ONLY_WORD = /\b(only|just|nur|seulement|uniquement|solo|soltanto|alleen)\b/i;
                    var ACCEPT_EXACT = /^(accept|accept all|accept all cookies|accept cookies|accept & close|accept and close|allow|allow all|allow all cookies|allow cookies|agree|i agree|agree and close|agree to all|agree & close|ok|okay|got it|i understand|understood|continue|close|dismiss|akzeptieren|alle akzeptieren|zustimmen|einverstanden|accepter|tout accepter|j'accepte|aceptar|aceptar todo|accetta|accetta tutto|akkoord)[.!]?$/i;

                    // Dedicated consent-management containers. These are hidden on sight.
                    var vendorSelectors = [
                        '#onetrust-consent-sdk', '#onetrust-banner-sdk', '.ot-sdk-container',
                        '#didomi-host', '#didomi-notice', '#didomi-popup', '.didomi-popup',
                        '#usercentrics-root', '#usercentrics-cmp-ui', '.usercentrics-dialog',
                        '#CybotCookiebotDialog', '#CybotCookiebotDialogBodyUnderlay',
                        '.fc-consent-root', '.fc-dialog-container',
                        '[id^="sp_message_container"]', '.sp-message-container',
                        '#qc-cmp2-container', '.qc-cmp2-container',
                        '#cmplz-cookiebanner-container', '.cmplz-cookiebanner',
                        '#cookie-law-info-bar', '#cookie-law-info-again', '.cli-modal', '.cli-bar-container',
                        '.cc-window', '.cc-banner', '#cc-main',
                        '#truste-consent-track', '.trustarc-banner',
                        '#_evidon_banner', '#_evidon-barrier', '.evidon-banner',
                        '#osano-cm-window', '.osano-cm-window', '.osano-cm-dialog',
                        '.termly-styles-modal', '#iubenda-cs-banner', '.iubenda-cs-container',
                        '#BorlabsCookieBox', '.borlabs-cookie-container',
                        '#moove_gdpr_cookie_info_bar', '.klaro .cookie-modal', '.klaro .cookie-notice',
                        '#gdpr-cookie-message', '.eupopup-container', '.eu-cookie-compliance-banner'
                    ];

                    // Generic naming hints. An element matched here is only treated as a
                    // banner when it also floats over the page, uses cookie wording, and
                    // offers a consent action.
                    var genericSelectors = [
                        '[id*="cookie" i]', '[class*="cookie" i]',
                        '[id*="consent" i]', '[class*="consent" i]',
                        '[id*="gdpr" i]', '[class*="gdpr" i]',
                        '[id*="privacy-banner" i]', '[class*="privacy-banner" i]',
                        '[id*="privacy-notice" i]', '[class*="privacy-notice" i]',
                        '[id*="privacy_notice" i]', '[class*="privacy_notice" i]',
                        '[id*="privacyNotice"]', '[class*="privacyNotice"]',
                        '[role="dialog"][aria-label*="cookie" i]',
                        '[role="dialog"][aria-label*="consent" i]',
                        '[role="dialog"][aria-label*="privacy" i]',
                        '[role="alertdialog"][aria-label*="cookie" i]',
                        '[role="alertdialog"][aria-label*="consent" i]',
                        '[aria-describedby*="cookie" i]',
                        '[data-testid*="cookie" i]', '[data-testid*="consent" i]',
                        '[data-tracking*="cookie" i]',
                        '.cmp-container', '.cmp-modal', '.cmp-banner',
                        '.privacy-prompt', '.eupopup', '.eu-cookie', '.eucookie'
                    ];
                    var genericSelectorList = genericSelectors.join(',');
                    var vendorSelectorList = vendorSelectors.join(',');

                    function hasConsentAction(el) {
                        var controls = el.querySelectorAll('button, a, [role="button"], input[type="button"], input[type="submit"]');
                        for (var i = 0; i < controls.length; i++) {
                            var label = stealthTextOf(controls[i]) || controls[i].value || controls[i].getAttribute('aria-label') || '';
                            if (label.length > 0 && label.length < 80 && CONSENT_ACTION.test(label)) return true;
                        }
                        return false;
                    }

                    function isCookieBannerElement(el) {
                        if (!el || el.nodeType !== 1) return false;
                        if (STEALTH_STRUCTURAL_TAGS[el.tagName]) return false;
                        if (el.getAttribute('data-stealth-hidden') === 'true') return false;
                        if (!stealthIsDisplayed(el)) return false;
                        if (el.querySelector('input[type="password"], input[type="email"], input[type="search"], textarea, video, iframe[src*="recaptcha"], iframe[src*="hcaptcha"]')) return false;
                        var text = stealthTextOf(el);
                        if (text.length > 2500 || text.length < 12) return false;
                        if (!COOKIE_WORDING.test(text)) return false;
                        if (!hasConsentAction(el)) return false;
                        var inDialog = !!el.closest('[role="dialog"], [role="alertdialog"], dialog');
                        return stealthIsLayer(el) || inDialog || stealthNearestLayer(el, 4) !== null;
                    }

                    function collectBanners() {
                        var found = [];
                        function push(el, vendor) {
                            for (var i = 0; i < found.length; i++) {
                                if (found[i].el === el || found[i].el.contains(el)) return;
                            }
                            found.push({ el: el, vendor: vendor });
                        }
                        try {
                            var vendors = document.querySelectorAll(vendorSelectorList);
                            for (var v = 0; v < vendors.length; v++) {
                                if (vendors[v].getAttribute('data-stealth-hidden') === 'true') continue;
                                if (stealthIsDisplayed(vendors[v])) push(vendors[v], true);
                            }
                        } catch (e) {}
                        try {
                            var generic = document.querySelectorAll(genericSelectorList);
                            var limit = Math.min(generic.length, 600);
                            for (var g = 0; g < limit; g++) {
                                if (isCookieBannerElement(generic[g])) push(generic[g], false);
                            }
                        } catch (e) {}
                        return found;
                    }

                    function isRejectLabel(label) {
                        if (!label || label.length > 80) return false;
                        if (REJECT_WORD.test(label)) return true;
                        if (NECESSARY_WORD.test(label) && (ONLY_WORD.test(label) || /^(use|accept|allow)?\s*(strictly\s+)?(necessary|essential|required)(\s+cookies)?$/i.test(label))) return true;
                        return false;
                    }

                    function isAcceptLabel(label) {
                        if (!label || label.length > 60) return false;
                        return ACCEPT_EXACT.test(label);
                    }

                    var vendorRejectSelectors = [
                        '#onetrust-reject-all-handler', '.onetrust-reject-all-handler', '.ot-pc-refuse-all-handler',
                        '.didomi-components-button--decline', '#didomi-notice-disagree-button',
                        '.sp_choice_type_12', '.sp_choice_type_REJECT_ALL',
                        '.fc-cta-do-not-consent', '.cc-deny', '.cc-reject', '.cc-btn-reject',
                        '.iubenda-cs-reject-btn', '#iubenda-cs-reject-btn',
                        '.termly-styles-rejectAllBtn', '.osano-cm-deny', '.osano-cm-denyAll',
                        '#CybotCookiebotDialogBodyButtonDecline', '#CybotCookiebotDialogBodyLevelButtonLevelOptinDeclineAll',
                        '.cmplz-deny', '#cookie_action_close_header_reject', '.cli_action_button[data-cli_action="reject"]',
                        '.uc-deny-all-button', '[data-testid="uc-deny-all-button"]',
                        '#truste-consent-required', '.qc-cmp2-summary-buttons button[mode="secondary"]'
                    ].join(',');
                    var vendorAcceptSelectors = [
                        '#onetrust-accept-btn-handler', '.onetrust-accept-btn-handler',
                        '.didomi-components-button--primary', '#didomi-notice-agree-button',
                        '.fc-cta-consent', '.cc-allow', '.cc-dismiss', '.cc-btn-accept',
                        '#CybotCookiebotDialogBodyLevelButtonLevelOptinAllowAll', '#CybotCookiebotDialogBodyButtonAccept',
                        '.cmplz-accept', '#cookie_action_close_header', '.cli_action_button[data-cli_action="accept"]',
                        '.uc-accept-all-button', '[data-testid="uc-accept-all-button"]',
                        '#truste-consent-button', '.iubenda-cs-accept-btn', '.osano-cm-accept-all'
                    ].join(',');

                    function clickVisible(btn) {
                        if (!btn || !stealthIsDisplayed(btn)) return false;
                        try { btn.click(); return true; } catch (e) { return false; }
                    }

                    function clickWithin(banner) {
                        var candidates = banner.querySelectorAll('button, a, [role="button"], input[type="button"], input[type="submit"]');
                        var i, label;
                        for (i = 0; i < candidates.length; i++) {
                            label = (stealthTextOf(candidates[i]) || candidates[i].value || candidates[i].getAttribute('aria-label') || '').trim();
                            if (isRejectLabel(label) && clickVisible(candidates[i])) return true;
                        }
                        try {
                            var vendorReject = banner.querySelectorAll(vendorRejectSelectors);
                            for (i = 0; i < vendorReject.length; i++) {
                                if (clickVisible(vendorReject[i])) return true;
                            }
                        } catch (e) {}
                        for (i = 0; i < candidates.length; i++) {
                            label = (stealthTextOf(candidates[i]) || candidates[i].value || candidates[i].getAttribute('aria-label') || '').trim();
                            if (isAcceptLabel(label) && clickVisible(candidates[i])) return true;
                        }
                        try {
                            var vendorAccept = banner.querySelectorAll(vendorAcceptSelectors);
                            for (i = 0; i < vendorAccept.length; i++) {
                                if (clickVisible(vendorAccept[i])) return true;
                            }
                        } catch (e) {}
                        return false;
                    }

                    var cookieBackdropSelectors = [
                        '.onetrust-pc-dark-filter', '.didomi-popup-backdrop', '.fc-dialog-overlay',
                        '.sp-message-overlay', '.cmp-overlay', '.consent-overlay', '.cookie-wall', '.consent-wall',
                        '[class*="cookie" i][class*="overlay" i]', '[id*="cookie" i][id*="overlay" i]',
                        '[class*="consent" i][class*="overlay" i]', '[id*="consent" i][id*="overlay" i]',
                        '[class*="cookie" i][class*="backdrop" i]', '[class*="consent" i][class*="backdrop" i]'
                    ].join(',');

                    function hideCookieBackdrops(banner) {
                        var vw = window.innerWidth, vh = window.innerHeight;
                        function consider(el) {
                            if (!el || el.nodeType !== 1 || el === banner) return;
                            if (el.getAttribute('data-stealth-hidden') === 'true') return;
                            if (!stealthIsDisplayed(el)) return;
                            var cs = window.getComputedStyle(el);
                            if (cs.position !== 'fixed' && cs.position !== 'absolute') return;
                            var rect = el.getBoundingClientRect();
                            if (rect.width < vw * 0.6 || rect.height < vh * 0.6) return;
                            if (stealthTextOf(el).length > 40) return;
                            if (el.querySelector('input, button, a[href], video, iframe')) return;
                            stealthHideElement(el);
                        }
                        try {
                            var list = document.querySelectorAll(cookieBackdropSelectors);
                            for (var i = 0; i < list.length; i++) consider(list[i]);
                        } catch (e) {}
                        // A generic dim layer directly beside the banner belongs to it.
                        try {
                            var prev = banner.previousElementSibling;
                            var next = banner.nextElementSibling;
                            if (prev && /backdrop|overlay|dim|scrim/i.test(prev.className || '')) consider(prev);
                            if (next && /backdrop|overlay|dim|scrim/i.test(next.className || '')) consider(next);
                        } catch (e) {}
                    }

                    function releaseCookieScrollLock() {
                        var html = document.documentElement;
                        var body = document.body;
                        if (!html || !body) return;
                        var hs = window.getComputedStyle(html);
                        var bs = window.getComputedStyle(body);
                        var locked = hs.overflow === 'hidden' || hs.overflowY === 'hidden' ||
                            bs.overflow === 'hidden' || bs.overflowY === 'hidden' ||
                            bs.position === 'fixed';
                        var lockClasses = ['cookie-open', 'cmp-open', 'consent-open', 'cookie-modal-open',
                            'cookies-not-accepted', 'has-cookie-banner', 'modal-open', 'no-scroll', 'noscroll', 'overflow-hidden'];
                        var hasLockClass = lockClasses.some(function(c) { return body.classList.contains(c) || html.classList.contains(c); });
                        if (!locked && !hasLockClass) return;
                        ['overflow', 'overflow-y', 'position', 'top'].forEach(function(prop) {
                            if (body.style.getPropertyValue(prop)) body.style.removeProperty(prop);
                            if (html.style.getPropertyValue(prop)) html.style.removeProperty(prop);
                        });
                        lockClasses.forEach(function(c) {
                            body.classList.remove(c);
                            html.classList.remove(c);
                        });
                    }

                    function dismissCookieBanners() {
                        if (cookieDismissed) return;
                        var banners = collectBanners();
                        if (banners.length === 0) return;
                        var acted = false;
                        for (var i = 0; i < banners.length; i++) {
                            var entry = banners[i];
                            var clicked = clickWithin(entry.el);
                            if (!clicked) {
                                stealthHideElement(entry.el);
                            }
                            acted = true;
                            (function(el) {
                                setTimeout(function() {
                                    if (stealthIsDisplayed(el) && el.getAttribute('data-stealth-hidden') !== 'true') {
                                        stealthHideElement(el);
                                    }
                                    hideCookieBackdrops(el);
                                    releaseCookieScrollLock();
                                }, 150);
                            })(entry.el);
                        }
                        if (acted) cookieDismissed = true;
                    }

                    // CSS for dedicated consent-management containers only. Generic naming
                    // is handled by the DOM pass above, which verifies the element is really
                    // a floating consent banner before touching it.
                    function injectStyles(root) {
                        var styleId = 'stealth-cookie-banner-blocker';
                        if (root.getElementById(styleId)) return;
                        var css = document.createElement('style');
                        css.id = styleId;
                        var hide = ' { display: none !important; opacity: 0 !important; pointer-events: none !important; }';
                        css.textContent = [
                            '#didomi-host, #didomi-notice, #didomi-popup, .didomi-popup-backdrop' + hide,
                            '#usercentrics-root, #usercentrics-cmp-ui' + hide,
                            '#onetrust-consent-sdk, #onetrust-banner-sdk, .onetrust-pc-dark-filter' + hide,
                            '.fc-consent-root, .fc-dialog-overlay, .fc-dialog-container, .fc-choice-dialog' + hide,
                            '[id^="sp_message_container"], .sp-message-container, .sp-message-overlay' + hide,
                            '#CybotCookiebotDialog, #CybotCookiebotDialogBodyUnderlay' + hide,
                            '#cmplz-cookiebanner-container, .cmplz-cookiebanner' + hide,
                            '#cookie-law-info-bar, #cookie-law-info-again, .cli-modal, .cli-bar-container' + hide,
                            '.cc-window, .cc-banner, .cc-revoke, #cc-main' + hide,
                            '#gdpr-cookie-message, #moove_gdpr_cookie_info_bar' + hide,
                            '#truste-consent-track, .trustarc-banner' + hide,
                            '#_evidon_banner, #_evidon-barrier, .evidon-banner' + hide,
                            '#qc-cmp2-container, .qc-cmp2-container' + hide,
                            '#osano-cm-window, .osano-cm-window, .osano-cm-dialog' + hide,
                            '.termly-styles-modal, .termly-overlay' + hide,
                            '#iubenda-cs-banner, .iubenda-cs-container' + hide,
                            '.borlabs-cookie-container, #BorlabsCookieBox' + hide,
                            '#cookie-notice, #cookie-banner, .cookie-notice, .cookie-banner, .cookie-consent-banner, #cookie-consent-banner' + hide,
                            '[class*="cookie-banner" i], [id*="cookie-banner" i], [class*="cookiebanner" i], [id*="cookiebanner" i]' + hide,
                            '[class*="cookie-popup" i], [id*="cookie-popup" i], [class*="consent-popup" i], [id*="consent-popup" i]' + hide,
                            '[data-stealth-hidden="true"]' + hide,
                            'body.cookie-open, body.cmp-open, body.consent-open, html.cookie-open, html.cmp-open { overflow: auto !important; }'
                        ].join('\n');
                        (root.head || root).appendChild(css);
                    }

                    injectStyles(document);

                    (function() {
                        try {
                            var hosts = document.querySelectorAll('*');
                            var max = Math.min(hosts.length, 400);
                            for (var i = 0; i < max; i++) {
                                var sr = hosts[i].shadowRoot;
                                if (sr) injectStyles(sr);
                            }
                        } catch (_) {}
                    })();

                    dismissCookieBanners();
                    setTimeout(dismissCookieBanners, 400);
                    setTimeout(dismissCookieBanners, 1200);
                    setTimeout(dismissCookieBanners, 3000);

                    var cookieScanQueued = false;
                    function scheduleCookieScan() {
                        if (cookieScanQueued || cookieDismissed) return;
                        if (Date.now() > cookieScanDeadline) {
                            try { cookieObserver.disconnect(); } catch (e) {}
                            return;
                        }
                        cookieScanQueued = true;
                        var run = function() {
                            cookieScanQueued = false;
                            dismissCookieBanners();
                        };
                        if (typeof window.requestIdleCallback === 'function') {
                            window.requestIdleCallback(run, { timeout: 600 });
                        } else {
                            setTimeout(run, 250);
                        }
                    }

                    var cookieObserver = new MutationObserver(function(mutations) {
                        if (cookieDismissed) return;
                        for (var i = 0; i < mutations.length; i++) {
                            if (mutations[i].addedNodes && mutations[i].addedNodes.length > 0) {
                                scheduleCookieScan();
                                return;
                            }
                        }
                    });
                    if (document.body) {
                        cookieObserver.observe(document.body, {
                            childList: true,
                            subtree: true
                        });
                    } else {
                        document.addEventListener('DOMContentLoaded', function() {
                            cookieObserver.observe(document.body, {
                                childList: true,
                                subtree: true
                            });
                        });
                    }
                }
                
                if (convenience.blockAppInstallPrompts) {
                    var currentHost = window.location.hostname.toLowerCase();
                    // Facebook is extremely dynamic; heavy DOM scanning here causes jank/flicker.
                    // It has a dedicated blocker in the browser layer instead.
                    // Also skip our own sites and major trusted sites.
                    var excludedSites = [
                        'youtube.com', 'm.youtube.com', 'youtu.be', 'youtube-nocookie.com', 'music.youtube.com',
                        'facebook.com', 'm.facebook.com', 'mbasic.facebook.com',
                        'app-home.example', 'maker-site.example', 'amazon.com', 'google.com', 'twitter.com', 'x.com',
                        'dailymotion.com', 'vimeo.com', 'twitch.tv', 'tiktok.com'
                    ];
                    var isExcludedSite = excludedSites.some(function(site) {
                        return currentHost === site || currentHost.endsWith('.' + site);
                    });
                    
                    if (!isExcludedSite) {

                    var APP_PROMPT_TEXT = /\b(get the app|download the app|download our app|install (the |our )?app|open in (the )?app|continue in (the )?app|use the app|get (the )?app|switch to (the )?app|better in (the )?app|experience in (the )?app|view in (the )?app|open (the )?app|app store|play store|google play)\b/i;
                    var STORE_LINK = 'a[href*="play.google.com/store/apps"], a[href*="apps.apple.com"], a[href*="itunes.apple.com"], a[href^="market://"], a[href^="intent://"], a[href*="app.link/"], a[href*="onelink.me"], a[href*="app.adjust.com"], a[href*="onelink.to"], img[src*="app-store" i], img[src*="appstore" i], img[src*="play-store" i], img[src*="playstore" i], img[src*="google-play" i], img[alt*="app store" i], img[alt*="google play" i]';

                    // Naming hints only; every match is verified structurally before it is hidden.
                    var appBannerSelectors = [
                        '[class*="app-banner" i]', '[class*="appbanner" i]', '[class*="app_banner" i]',
                        '[class*="smart-banner" i]', '[class*="smartbanner" i]', '[class*="smart_banner" i]',
                        '[class*="install-app" i]', '[class*="installapp" i]', '[class*="install_app" i]',
                        '[class*="get-app" i]', '[class*="getapp" i]', '[class*="get_app" i]',
                        '[class*="download-app" i]', '[class*="downloadapp" i]', '[class*="download_app" i]',
                        '[class*="app-download" i]', '[class*="appdownload" i]', '[class*="app_download" i]',
                        '[class*="app-promo" i]', '[class*="apppromo" i]', '[class*="app_promo" i]',
                        '[class*="open-in-app" i]', '[class*="openinapp" i]', '[class*="open_in_app" i]',
                        '[class*="app-cta" i]', '[class*="appcta" i]',
                        '[class*="app-interstitial" i]', '[class*="appinterstitial" i]',
                        '[class*="app-upsell" i]', '[class*="appupsell" i]',
                        '[class*="use-app" i]', '[class*="useapp" i]',
                        '[class*="continue-in-app" i]', '[class*="continueinapp" i]',
                        '[id*="app-banner" i]', '[id*="appbanner" i]', '[id*="app_banner" i]',
                        '[id*="smart-banner" i]', '[id*="smartbanner" i]', '[id*="smart_banner" i]',
                        '[id*="install-app" i]', '[id*="installapp" i]', '[id*="install_app" i]',
                        '[id*="get-app" i]', '[id*="getapp" i]', '[id*="get_app" i]',
                        '[id*="download-app" i]', '[id*="downloadapp" i]', '[id*="download_app" i]',
                        '[id*="app-promo" i]', '[id*="apppromo" i]',
                        '[id*="open-in-app" i]', '[id*="openinapp" i]',
                        '[id*="app-interstitial" i]', '[id*="appinterstitial" i]',
                        '[data-app-banner]', '[data-smart-banner]', '[data-app-install]',
                        '[data-testid*="app-banner" i]', '[data-testid*="install-app" i]', '[data-testid*="download-app" i]',
                        // Reddit
                        '.XPromoPopup', '.XPromoWrapper', '.XPromoPill', '[class*="XPromo"]',
                        '.UseAppButton', '.MobilePromo', '.BottomBar--showApp', '[class*="bottomNavApp"]',
                        '.AppBanner', '.app-promo-banner', '.app-download-banner', 'shreddit-app-promo',
                        // Twitter/X
                        '[data-testid="BottomBar"]',
                        // Instagram
                        '[class*="igCoreBarSpacer"]',
                        // Pinterest
                        '.appUpsell', '[class*="mobileUpsell"]', '[class*="AppUpsell"]',
                        // TikTok
                        '[class*="DivOpenApp"]', '[class*="tiktok-app-banner"]',
                        // Google
                        '[data-ogpc]', '.ogpc',
                        '[aria-label*="open in app" i]', '[aria-label*="continue in app" i]', '[aria-label*="get the app" i]'
                    ];
                    var appBannerSelectorList = appBannerSelectors.join(',');

                    function hasAppPromptEvidence(el, text) {
                        if (APP_PROMPT_TEXT.test(text)) return true;
                        try { return !!el.querySelector(STORE_LINK); } catch (e) { return false; }
                    }

                    // Real install prompts are compact floating bars or interstitials. Page
                    // wrappers, footers with store badges, and forms never qualify.
                    function isAppInstallPrompt(el) {
                        if (!el || el.nodeType !== 1) return false;
                        if (STEALTH_STRUCTURAL_TAGS[el.tagName]) return false;
                        if (el.getAttribute('data-stealth-hidden') === 'true') return false;
                        if (!stealthIsDisplayed(el)) return false;
                        if (el.querySelector('input:not([type="hidden"]), textarea, select, video, audio, iframe')) return false;
                        var text = stealthTextOf(el);
                        if (text.length > 600) return false;
                        if (!hasAppPromptEvidence(el, text)) return false;
                        var rect = el.getBoundingClientRect();
                        var vh = window.innerHeight;
                        var cs = window.getComputedStyle(el);
                        var fixed = cs.position === 'fixed' || cs.position === 'sticky';
                        if (fixed) return true;
                        var layer = stealthNearestLayer(el, 3);
                        if (layer && stealthTextOf(layer).length <= text.length + 120) return true;
                        // Static top/bottom bars that are short enough to be a banner strip
                        var atEdge = rect.top <= 8 || rect.bottom >= vh - 8;
                        return atEdge && rect.height < vh * 0.25 && rect.height < 200;
                    }

                    function blockAppInstallPrompts() {
                        try {
                            var smartBannerMetas = document.querySelectorAll(
                                'meta[name="apple-itunes-app"], meta[name="google-play-app"], meta[name="msApplication-ID"],' +
                                'meta[name="al:ios:app_store_id"], meta[name="al:android:package"],' +
                                'meta[name="branch:deeplink:app_store_id"], meta[name="twitter:app:id:iphone"], meta[name="twitter:app:id:googleplay"]'
                            );
                            smartBannerMetas.forEach(function(meta) { meta.remove(); });
                        } catch (e) {}

                        try {
                            var matches = document.querySelectorAll(appBannerSelectorList);
                            var limit = Math.min(matches.length, 600);
                            for (var i = 0; i < limit; i++) {
                                var el = matches[i];
                                if (isAppInstallPrompt(el)) {
                                    stealthHideElement(el);
                                }
                            }
                        } catch (e) {}
                    }

                    function injectAppBannerBlockerCSS() {
                        var styleId = 'stealth-app-banner-blocker';
                        if (document.getElementById(styleId)) return;
                        var css = document.createElement('style');
                        css.id = styleId;
                        var hide = ' { display: none !important; height: 0 !important; pointer-events: none !important; }';
                        css.textContent = [
                            '.smartbanner, .smart-banner, #smartbanner, #smart-banner, .smartbanner-show' + hide,
                            '.XPromoPopup, .XPromoWrapper, .XPromoPill, .UseAppButton, .BottomBar--showApp, .MobilePromo, shreddit-app-promo' + hide,
                            '[data-testid="BottomBar"]' + hide,
                            '.appUpsell, [class*="mobileUpsell"], [class*="AppUpsell"]' + hide,
                            '[class*="igCoreBarSpacer"]' + hide,
                            '.ogpc, [data-ogpc]' + hide,
                            '[class*="DivOpenApp"], [class*="tiktok-app-banner"]' + hide,
                            '[data-stealth-hidden="true"]' + hide
                        ].join('\n');
                        (document.head || document.documentElement).appendChild(css);
                    }
                    
                    function interceptAppStoreLinks() {
                        document.addEventListener('click', function(e) {
                            var target = e.target;
                            while (target && target !== document) {
                                if (target.tagName === 'A') {
                                    var href = (target.href || '').toLowerCase();
                                    if (href.includes('play.google.com/store/apps') ||
                                        href.includes('apps.apple.com') ||
                                        href.includes('itunes.apple.com') ||
                                        href.startsWith('market://') ||
                                        href.startsWith('intent://') ||
                                        href.includes('app.link/') ||
                                        href.includes('branch.io') ||
                                        href.includes('onelink.me') ||
                                        href.includes('adjust.com') ||
                                        href.includes('appsflyer.com')) {
                                        
                                        var linkText = (target.textContent || '').toLowerCase();
                                        if (linkText.includes('open in app') ||
                                            linkText.includes('continue in app') ||
                                            linkText.includes('get the app') ||
                                            linkText.includes('download app') ||
                                            linkText.includes('install app')) {
                                            e.preventDefault();
                                            e.stopPropagation();
                                            return false;
                                        }
                                    }
                                }
                                target = target.parentElement;
                            }
                        }, true);
                    }
                    
                    injectAppBannerBlockerCSS();
                    interceptAppStoreLinks();
                    blockAppInstallPrompts();
                    setTimeout(blockAppInstallPrompts, 1500);
                    setTimeout(blockAppInstallPrompts, 4000);

                    var appBannerScanQueued = false;
                    function scheduleAppBannerScan() {
                        if (appBannerScanQueued) return;
                        appBannerScanQueued = true;
                        var run = function() {
                            appBannerScanQueued = false;
                            blockAppInstallPrompts();
                        };
                        if (typeof window.requestIdleCallback === 'function') {
                            window.requestIdleCallback(run, { timeout: 800 });
                        } else {
                            setTimeout(run, 350);
                        }
                    }

                    var appBannerObserver = new MutationObserver(function(mutations) {
                        for (var i = 0; i < mutations.length; i++) {
                            if (mutations[i].addedNodes && mutations[i].addedNodes.length > 0) {
                                scheduleAppBannerScan();
                                return;
                            }
                        }
                    });

                    if (document.body) {
                        appBannerObserver.observe(document.body, {
                            childList: true,
                            subtree: true
                        });
                    }
                    }
                }
                
                if (convenience.autoSkipVideoAds) {
                    function skipVideoAds() {
                        if (window.__stealthYtAdBlocker) return;
                        const skipSelectors = [
                            '.ytp-ad-skip-button', '.ytp-ad-skip-button-modern', '.ytp-skip-ad-button'
                        ];
                        for (var i = 0; i < skipSelectors.length; i++) {
                            try {
                                const skipBtn = document.querySelector(skipSelectors[i]);
                                if (skipBtn && skipBtn.offsetParent !== null) {
                                    skipBtn.click();
                                }
                            } catch (e) {}
                        }
                    }

                    // Only run skip checks when ad-related class/attribute changes happen, or
                    // when a video element is added. The previous setInterval(500) called
                    // querySelectorAll('video') and several skip selectors twice a second on
                    // every page in the world, even pages without video, costing real CPU.
                    skipVideoAds();
                    var videoScanQueued = false;
                    function scheduleVideoSkip() {
                        if (videoScanQueued) return;
                        videoScanQueued = true;
                        setTimeout(function() {
                            videoScanQueued = false;
                            skipVideoAds();
                        }, 250);
                    }
                    var videoObserver = new MutationObserver(function(mutations) {
                        for (var i = 0; i < mutations.length; i++) {
                            var m = mutations[i];
                            if (m.type === 'attributes') {
                                scheduleVideoSkip();
                                return;
                            }
                            if (m.addedNodes && m.addedNodes.length > 0) {
                                for (var j = 0; j < m.addedNodes.length; j++) {
                                    var n = m.addedNodes[j];
                                    if (n.nodeType === 1 && (n.tagName === 'VIDEO' ||
                                        (n.querySelector && n.querySelector('video')))) {
                                        scheduleVideoSkip();
                                        return;
                                    }
                                }
                            }
                        }
                    });
                    if (document.body) {
                        videoObserver.observe(document.body, {
                            childList: true,
                            subtree: true,
                            attributes: true,
                            attributeFilter: ['class', 'data-ad']
                        });
                    }
                }
                
                (function() {
                    const ROOT_ATTR = 'data-stealth-autodark-applied';
                    const MEDIA_ATTR = 'data-stealth-autodark-media';
                    const FILTER_VALUE = 'invert(1) hue-rotate(180deg)';

                    function getMediaElements() {
                        return document.querySelectorAll('img, picture, video, canvas, svg');
                    }

                    function applyAutoDark() {
                        if (document.documentElement.getAttribute(ROOT_ATTR) === '1') return;
                        document.documentElement.setAttribute(ROOT_ATTR, '1');
                        document.documentElement.style.filter = FILTER_VALUE;
                        document.documentElement.style.backgroundColor = '#000';

                        getMediaElements().forEach(function(el) {
                            try {
                                el.setAttribute(MEDIA_ATTR, '1');
                                el.style.filter = FILTER_VALUE;
                            } catch (e) {}
                        });
                    }

                    function removeAutoDark() {
                        if (document.documentElement.getAttribute(ROOT_ATTR) !== '1') return;
                        document.documentElement.removeAttribute(ROOT_ATTR);
                        document.documentElement.style.filter = '';
                        document.documentElement.style.backgroundColor = '';

                        document.querySelectorAll('[' + MEDIA_ATTR + '="1"]').forEach(function(el) {
                            try {
                                el.removeAttribute(MEDIA_ATTR);
                                el.style.filter = '';
                            } catch (e) {}
                        });
                    }

                    function shouldApplyAutoDark() {
                        if (!convenience.autoDarkMode) return false;
                        if (!window.matchMedia) return false;
                        try {
                            return window.matchMedia('(prefers-color-scheme: dark)').matches;
                        } catch (e) {
                            return false;
                        }
                    }

                    function syncAutoDarkMode() {
                        if (shouldApplyAutoDark()) applyAutoDark();
                        else removeAutoDark();
                    }

                    // Always sync on every injection to prevent leftover inversion.
                    if (document.readyState === 'loading') {
                        document.addEventListener('DOMContentLoaded', syncAutoDarkMode);
                    } else {
                        syncAutoDarkMode();
                    }

                    // Keep it correct on system theme changes (if supported).
                    try {
                        const mq = window.matchMedia ? window.matchMedia('(prefers-color-scheme: dark)') : null;
                        if (mq && typeof mq.addEventListener === 'function') {
                            mq.addEventListener('change', syncAutoDarkMode);
                        } else if (mq && typeof mq.addListener === 'function') {
                            mq.addListener(syncAutoDarkMode);
                        }
                    } catch (e) {}
                })();
                
                if (convenience.smartFormFill) {
                    // Smart form fill logic removed to prevent interference with autofill
                }
                
                if (convenience.passwordGenerator) {
                    window.generatePassword = function(length = 16) {
                        const chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*';
                        let password = '';
                        const randomValue = new Uint32Array(1);
                        for (let i = 0; i < length; i++) {
                            window.crypto.getRandomValues(randomValue);
                            password += chars.charAt(randomValue[0] % chars.length);
                        }
                        return password;
                    };
                    
                    document.addEventListener('focusin', function(e) {
                        if (e.target && e.target.type === 'password' && e.target.dataset.hasGenerateBtn !== 'true') {
                            const parent = e.target.closest('form, div');
                            if (parent) {
                                e.target.dataset.hasGenerateBtn = 'true';
                                const generateBtn = document.createElement('button');
                                generateBtn.type = 'button';
                                generateBtn.textContent = 'Generate';
                                generateBtn.style.cssText = 'margin-left: 8px; padding: 4px 8px; cursor: pointer; background: #7C4DFF; color: white; border: none; border-radius: 4px; font-size: 12px;';
                                generateBtn.onclick = function() {
                                    e.target.value = window.generatePassword();
                                    e.target.dispatchEvent(new Event('input', { bubbles: true }));
                                    generateBtn.remove();
                                };
                                e.target.parentNode.insertBefore(generateBtn, e.target.nextSibling);
                            }
                        }
                    }, true);
                }
                
                if (convenience.autoTranslate) {
                    function detectLanguage() {
                        const lang = document.documentElement.lang || navigator.language;
                        const userLang = navigator.language.split('-')[0];
                        
                        if (lang && !lang.startsWith(userLang) && !document.getElementById('stealth-translate-btn')) {
                            const translateBtn = document.createElement('button');
                            translateBtn.id = 'stealth-translate-btn';
                            translateBtn.textContent = 'Translate to ' + userLang.toUpperCase();
                            translateBtn.style.cssText = 'position: fixed; top: 10px; right: 10px; z-index: 9999; padding: 8px 16px; background: #7C4DFF; color: white; border: none; border-radius: 4px; cursor: pointer;';
                            translateBtn.onclick = function() {
                                window.location.href = 'https://translate.google.com/translate?sl=auto&tl=' + userLang + '&u=' + encodeURIComponent(window.location.href);
                            };
                            document.body.appendChild(translateBtn);
                        }
                    }
                    
                    if (document.readyState === 'loading') {
                        document.addEventListener('DOMContentLoaded', detectLanguage);
                    } else {
                        detectLanguage();
                    }
                }
                
                window.StealthConvenience = convenience;
            })();
        """.trimIndent()
        
        // Runs the assembled script in the page currently loaded in this WebView, and the null
        // callback discards its result. The script ends by storing the flag object on
        // window.StealthConvenience, so page code can read which features this injection turned
        // on. WebView requires this call on the thread the view was created on, normally the main
        // thread.
        webView.evaluateJavascript(script, null)
    }
    
    /**
     * Master switch, on by default. When it is false, injectConvenienceFeatures returns before
     * building the script.
     */
    fun isConvenienceEnabled() = prefs.getBoolean("convenience_automation_enabled", true)
    /**
     * On by default. Reject detection favours labels with a reject word, or a necessary-type word
     * paired with an only-type word or shaped like "Accept necessary cookies". So "Only necessary"
     * is clicked in preference to "Accept all", which is used only when no reject-labelled control
     * or vendor reject button is visible. A backdrop is hidden only if it is fixed or absolute,
     * covers at least 60% of the viewport in both directions, holds at most 40 characters of text,
     * and contains no input, button, link, video or iframe. On a 400x800 viewport, that means at
     * least 240x480 px.
     */
    fun isAutoDismissCookiesEnabled() = prefs.getBoolean("auto_dismiss_cookies", true)
    /**
     * On by default. The script clicks any of three skip-button classes whose offsetParent is not
     * null, that is, buttons that are rendered. It does this once on injection and again 250 ms
     * after a mutation batch that changes a class or data-ad attribute or adds a video. Every
     * check returns at once when window.__stealthYtAdBlocker is set.
     */
    fun isAutoSkipVideoAdsEnabled() = prefs.getBoolean("auto_skip_video_ads", true)
    fun isAutoDarkModeEnabled() = prefs.getBoolean("auto_dark_mode", false)
    /**
     * Off by default. When it is on, the script compares the page's lang attribute, or the browser
     * language if lang is empty, with the primary subtag of the browser language. With page
     * "de-DE" and browser "en-US", userLang is "en". A fixed "Translate to EN" button is then
     * added once, guarded by its id, and it navigates to a translation page with sl=auto and
     * tl=en.
     */
    fun isAutoTranslateEnabled() = prefs.getBoolean("auto_translate", false)
    fun isSmartFormFillEnabled() = prefs.getBoolean("smart_form_fill", true)
    /**
     * On by default. When it is on, the script defines window.generatePassword with a default
     * length of 16. Each character is picked from a 70-symbol set by taking a crypto random value
     * modulo 70; a value of 75 gives index 5, "F". The first time a password input with a form or
     * div ancestor gains focus, a Generate button is inserted after it. The button fills the
     * field, fires a bubbling input event so page listeners see the new value, then removes
     * itself.
     */
    fun isPasswordGeneratorEnabled() = prefs.getBoolean("password_generator", true)
    /**
     * On by default. Before the structural checks, the script removes smart-banner meta tags.
     * isAppInstallPrompt then hides an app-named element only if it is visible, has no form field
     * or media, holds at most 600 characters, and shows prompt wording or a store link or badge.
     * The element qualifies if it is fixed or sticky, or if its nearest layer within 3 ancestors
     * has at most 120 more characters of text. It also qualifies if it lies within 8 px of a
     * viewport edge and is shorter than both 200 px and a quarter of the viewport height; on a 600
     * px viewport, that means under 150 px.
     */
    fun isBlockAppInstallPromptsEnabled() = prefs.getBoolean("block_app_install_prompts", true)
}
