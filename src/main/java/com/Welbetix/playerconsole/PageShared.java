/*
 * Builds the shared HTML shell for the console's web pages. wrap takes a page's inner markup and
 * surrounds it with a document head, an inlined stylesheet and a sticky top navigation bar. The
 * stylesheet is the fixed rule set from globalCSS followed by whatever CSS the plugin returns for
 * its current theme, both placed in one style element. nav draws the bar from a fixed list of
 * links, and navLink marks one link as active by comparing its path with the page name the caller
 * passed to wrap. Every method is static and keeps no state between calls, so each call returns a
 * freshly built string.
 */
package com.Welbetix.playerconsole;

/**
 * Page handlers call wrap with their own inner markup and a page name. That name only affects
 * which nav link is highlighted, so it should match the last segment of one of the link paths, or
 * be "dashboard" for the root page.
 */
public class PageShared {

    private static final String SPIGOT_URL =
        "https://store.example/resources/console-premium/";

    // ── HTML wrapper ─────────────────────────────────────────────────────────
    public static String wrap(PlayerCONSOLE plugin, String currentPage, String content) {
        // The theme is looked up on every call rather than cached. A theme change therefore shows
        // up on the next page that is built.
        String themeCSS = plugin.getThemeCSS(plugin.getCurrentTheme());
        // Theme CSS comes after globalCSS inside the same style element. Under CSS cascade order,
        // where both set the same property with equal specificity, the theme's value wins; a :root
        // variable such as --bg is one example. content is inserted as-is, so it must already be
        // valid HTML. currentPage must be non-null, because navLink calls equals on it.
        return "<!DOCTYPE html><html lang=\"en\"><head>"
            + "<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\">"
            + "<title>PlayerCONSOLE FREE</title>"
            + "<link href=\"https://fonts.googleapis.com/css2?family=Bricolage+Grotesque:wght@400;500;600;700;800&family=DM+Mono:wght@400;500&display=swap\" rel=\"stylesheet\">"
            + "<style>" + globalCSS() + themeCSS + "</style>"
            + "</head><body>"
            + nav(currentPage)
            + "<div class=\"page\">" + content + "</div>"
            + "</body></html>";
    }

    // ── Nav ──────────────────────────────────────────────────────────────────
    private static String nav(String current) {
        // The order of navLink calls here is the left-to-right order in the bar. The logout button
        // POSTs to /api/logout and only then sends the browser to the root path. fetch resolves
        // even on an HTTP error status, so the redirect still happens in that case. A network
        // failure rejects the promise and leaves the page where it is.
        return "<nav class=\"nav\"><div class=\"nav-inner\">"
            + "<a href=\"/\" class=\"nav-logo\">PlayerCONSOLE <span class=\"nav-free\">FREE</span></a>"
            + "<div class=\"nav-links\">"
            + navLink("/", "Dashboard", current)
            + navLink("/plugins", "Plugins", current)
            + navLink("/scheduled-tasks", "Scheduler", current)
            + navLink("/features", "Features", current)
            + navLink("/premium", "✨ Premium", current)
            + "</div>"
            + "<button class=\"nav-logout\" onclick=\"fetch('/api/logout',{method:'POST'}).then(()=>window.location.href='/')\">Logout</button>"
            + "</div></nav>";
    }

    // The root link is active on the "dashboard" page; others match "/" + page name.
    private static String navLink(String href, String label, String current) {
        // Example: on the premium page current is "premium", so "/premium" equals "/" + current
        // and that link is active. "/" stays inactive there because current is not "dashboard".
        // Passing an empty name activates nothing: the root link needs "dashboard", and every
        // other href is longer than "/".
        boolean active = href.equals("/") ? current.equals("dashboard") : href.equals("/" + current);
        // nav-link-active is added next to nav-link rather than replacing it. The active link
        // therefore keeps the base padding, size and transition, and only its colour, background
        // and weight change.
        return "<a href=\"" + href + "\" class=\"nav-link" + (active ? " nav-link-active" : "") + "\">" + label + "</a>";
    }

    // ── Global CSS ───────────────────────────────────────────────────────────
    private static String globalCSS() {
        // Returns one minified stylesheet shared by every page. The :root block defines colour
        // variables that later rules read, for example .ic-check uses --free and .badge uses
        // --prem-bg, so renaming a variable means updating every var() that reads it. The .page
        // min-height subtracts a literal 68px rather than var(--nav-h), so both must change
        // together for the page to fill the viewport below the sticky nav. A second .hero rule
        // further down only adds the entry animation. Below 700px wide, the card grids collapse to
        // one column and the nav links are hidden, leaving the logo and logout button.
        return ":root{"
            + "--bg:#f0eef8;"
            + "--surface:#ffffff;"
            + "--border:#ddd8f0;"
            + "--border2:#c9c2e8;"
            + "--text:#2d2640;"
            + "--muted:#7c6f9a;"
            + "--dimmed:#b8afd4;"
            + "--free:#667eea;"
            + "--free-bg:rgba(102,126,234,.1);"
            + "--free-bd:rgba(102,126,234,.3);"
            + "--prem:#764ba2;"
            + "--prem-bg:rgba(118,75,162,.1);"
            + "--prem-bd:rgba(118,75,162,.3);"
            + "--no:#dc2626;"
            + "--no-bg:#fef2f2;"
            + "--nav-h:68px;"
            + "}"
            + "*{margin:0;padding:0;box-sizing:border-box}"
            + "body{background:linear-gradient(135deg,#667eea 0%,#764ba2 50%,#f093fb 100%);color:var(--text);font-family:'Bricolage Grotesque',sans-serif;min-height:100vh}"
            + "body::before{display:none}"
            + ".nav{position:sticky;top:0;z-index:100;background:linear-gradient(135deg,#2d3748,#4a5568);backdrop-filter:blur(12px);-webkit-backdrop-filter:blur(12px);border-bottom:none;box-shadow:0 4px 20px rgba(0,0,0,.3);height:var(--nav-h)}"
            + ".nav-inner{max-width:1200px;margin:0 auto;padding:0 28px;height:100%;display:flex;align-items:center;gap:24px}"
            + ".nav-logo{font-size:17px;font-weight:800;letter-spacing:-.3px;color:white;text-decoration:none;flex-shrink:0}"
            + ".nav-free{font-size:10px;font-weight:700;letter-spacing:.06em;text-transform:uppercase;background:rgba(255,255,255,.15);color:white;border:1px solid rgba(255,255,255,.3);padding:2px 7px;border-radius:20px;margin-left:5px;vertical-align:middle}"
            + ".nav-links{display:flex;align-items:center;gap:2px;flex:1}"
            + ".nav-link{font-size:13.5px;font-weight:500;color:rgba(255,255,255,.75);text-decoration:none;padding:6px 12px;border-radius:8px;transition:all .15s;white-space:nowrap}"
            + ".nav-link:hover{color:white;background:rgba(255,255,255,.15)}"
            + ".nav-link-active{color:white;background:rgba(255,255,255,.2);font-weight:600}"
            + ".nav-logout{margin-left:auto;flex-shrink:0;font-size:12.5px;font-weight:600;color:white;background:linear-gradient(135deg,#f093fb,#f5576c);border:none;padding:8px 18px;border-radius:25px;cursor:pointer;transition:all .15s;font-family:inherit}"
            + ".nav-logout:hover{opacity:.85;transform:translateY(-1px)}"
            + ".page{position:relative;z-index:1;max-width:1300px;margin:0 auto;padding:24px 32px 80px;min-height:calc(100vh - 68px)}"
            + ".hero{padding:52px 0 44px;text-align:center}"
            + ".hero h1{font-size:48px;font-weight:800;letter-spacing:-2px;line-height:1.05;margin-bottom:10px;color:white}"
            + ".hero h1 em{font-style:normal;background:linear-gradient(135deg,#7c3aed,#a855f7);-webkit-background-clip:text;-webkit-text-fill-color:transparent}"
            + ".hero p{font-size:15px;color:rgba(255,255,255,.7);font-family:'DM Mono',monospace}"
            + ".cols{display:grid;grid-template-columns:1fr 1fr;gap:20px}"
            + ".col-card{background:rgba(255,255,255,.95);border:1px solid rgba(255,255,255,.3);border-radius:15px;overflow:hidden;box-shadow:0 8px 32px rgba(0,0,0,.1)}"
            + ".col-head{display:flex;align-items:center;gap:9px;padding:14px 20px;font-size:12.5px;font-weight:700;letter-spacing:.07em;text-transform:uppercase;border-bottom:1.5px solid var(--border)}"
            + ".col-head svg{width:17px;height:17px;flex-shrink:0}"
            + ".col-head.free{background:linear-gradient(135deg,#667eea,#764ba2);color:white;border-bottom:none}"
            + ".col-head.prem{background:linear-gradient(135deg,#764ba2,#f093fb);color:white;border-bottom:none}"
            + ".col-body{padding:8px 12px 14px}"
            + ".sec{font-family:'DM Mono',monospace;font-size:9.5px;font-weight:500;letter-spacing:.12em;text-transform:uppercase;color:var(--dimmed);padding:13px 8px 4px}"
            + ".feat{display:flex;align-items:center;gap:10px;padding:6px 8px;border-radius:9px;font-size:13.5px;line-height:1.35;color:var(--text);transition:background .12s}"
            + ".feat:hover{background:#f5f1ea}"
            + ".feat.locked .feat-text{color:#b0a89e}"
            + ".ic{flex-shrink:0;width:20px;height:20px;border-radius:50%;display:flex;align-items:center;justify-content:center}"
            + ".ic svg{display:block}"
            + ".ic-check{background:var(--free)}"
            + ".ic-check svg{width:11px;height:11px;color:#fff}"
            + ".ic-no{background:var(--no-bg);border:1.5px solid #fecaca}"
            + ".ic-no svg{width:9px;height:9px;color:var(--no)}"
            + ".badge{display:inline-block;font-family:'DM Mono',monospace;font-size:9px;font-weight:500;letter-spacing:.04em;text-transform:uppercase;padding:2px 7px;border-radius:100px;margin-left:6px;vertical-align:middle;background:var(--prem-bg);color:var(--prem);border:1px solid var(--prem-bd);white-space:nowrap}"
            + ".prem-grid{display:grid;grid-template-columns:repeat(3,1fr);gap:16px}"
            + ".pcard{background:var(--surface);border:1.5px solid var(--border);border-radius:16px;padding:20px;box-shadow:0 1px 0 var(--border);transition:transform .15s,box-shadow .15s}"
            + ".pcard:hover{transform:translateY(-2px);box-shadow:0 6px 24px rgba(0,0,0,.07)}"
            + ".pcard-icon{font-size:28px;margin-bottom:12px}"
            + ".pcard-title{font-size:14.5px;font-weight:700;letter-spacing:-.2px;margin-bottom:7px}"
            + ".pcard-desc{font-size:13px;color:var(--muted);line-height:1.55}"
            + ".cta{margin-top:28px;background:var(--surface);border:1.5px solid var(--border);border-radius:18px;padding:28px 32px;display:flex;align-items:center;justify-content:space-between;gap:20px;box-shadow:0 1px 0 var(--border)}"
            + ".cta h2{font-size:20px;font-weight:800;letter-spacing:-.4px;margin-bottom:4px}"
            + ".cta p{font-size:12.5px;color:var(--muted);font-family:'DM Mono',monospace}"
            + ".cta-btn{display:inline-flex;align-items:center;gap:7px;background:var(--text);color:var(--bg);text-decoration:none;padding:12px 24px;border-radius:11px;font-size:13.5px;font-weight:700;white-space:nowrap;letter-spacing:-.2px;transition:opacity .18s,transform .18s;flex-shrink:0}"
            + ".cta-btn:hover{opacity:.82;transform:translateY(-2px)}"
            + ".cta-btn svg{width:13px;height:13px}"
            // ── Shared page styles ──
            + ".page-title{color:white;font-size:2rem;font-weight:800;text-align:center;margin-bottom:1.5rem;letter-spacing:-.5px}"
            + ".dfield{display:flex;flex-direction:column;gap:5px;margin-bottom:12px}"
            + ".dfield label{font-size:12px;font-weight:600;color:#2d3748}"
            + ".dinput{padding:9px 12px;border:2px solid #e2e8f0;border-radius:9px;font-size:13.5px;font-family:inherit;background:white;color:#2d3748;outline:none;transition:border-color .15s}"
            + ".dinput:focus{border-color:#667eea}"
            + ".stat-card2{background:rgba(255,255,255,.95);border:1px solid rgba(255,255,255,.3);border-radius:15px;padding:1.5rem;text-align:center;box-shadow:0 8px 32px rgba(0,0,0,.1)}"
            + ".stat-num{font-size:1.8rem;font-weight:800;background:linear-gradient(135deg,#667eea,#764ba2);-webkit-background-clip:text;-webkit-text-fill-color:transparent;margin-bottom:4px}"
            + ".stat-lbl{font-size:11.5px;color:#718096}"
            + ".stats-row{display:grid;grid-template-columns:repeat(5,1fr);gap:14px;margin-bottom:20px}"
            + ".dash-grid3{display:grid;grid-template-columns:1fr 1fr 1fr;gap:16px;margin-bottom:16px}"
            + ".dash-grid2{display:grid;grid-template-columns:1fr 1fr;gap:16px;margin-bottom:16px}"
            + ".p-item{display:flex;justify-content:space-between;align-items:center;padding:8px;border-bottom:1px solid #f0f0f0;border-radius:8px;margin-bottom:3px}"
            + ".p-item:hover{background:rgba(102,126,234,.05)}"
            + ".p-name{font-weight:600;font-size:13.5px;margin-bottom:2px;color:#2d3748}"
            + ".p-info{font-size:11.5px;color:#718096}"
            + ".qa-item{display:flex;justify-content:space-between;align-items:center;padding:8px;border-bottom:1px solid #f0f0f0;margin-bottom:3px;border-radius:8px}"
            + ".qa-item:hover{background:rgba(102,126,234,.05)}"
            + ".act-btns{display:flex;gap:5px}"
            + ".btn-sm{padding:5px 10px;border:none;border-radius:7px;cursor:pointer;font-size:12px;font-weight:600;font-family:inherit}"
            + ".btn-kick{background:#fef3c7;color:#92400e;border:1px solid #fde68a}"
            + ".btn-ban{background:#fee2e2;color:#991b1b;border:1px solid #fca5a5}"
            + ".btn-run{background:#d1fae5;color:#065f46;border:1px solid #6ee7b7}"
            + ".btn-del{background:#fee2e2;color:#991b1b;border:1px solid #fca5a5}"
            + ".plug-item{display:flex;justify-content:space-between;align-items:center;padding:10px;border-bottom:1px solid #f0f0f0;border-radius:8px;margin-bottom:4px;transition:background .12s}"
            + ".plug-item:hover{background:rgba(102,126,234,.05)}"
            + ".plug-name{font-weight:600;font-size:13.5px;margin-bottom:2px;color:#2d3748}"
            + ".plug-ver{font-size:11.5px;color:#718096}"
            + ".plug-dot{width:8px;height:8px;border-radius:50%;margin-right:8px;flex-shrink:0;display:inline-block}"
            + ".plug-on{background:#16a34a}"
            + ".plug-off{background:#dc2626}"
            + ".del-btn{padding:5px 11px;background:#fee2e2;border:1px solid #fca5a5;color:#991b1b;border-radius:8px;cursor:pointer;font-size:12px;font-weight:600;font-family:inherit}"
            + ".del-btn:hover{background:#dc2626;color:white}"
            // ── Animations ──
            + "@keyframes up{from{opacity:0;transform:translateY(14px)}to{opacity:1;transform:translateY(0)}}"
            + ".hero{animation:up .45s ease both}"
            + ".col-card,.pcard,.cta{animation:up .45s ease both}"
            + ".col-card:nth-child(2){animation-delay:.06s}"
            // ── Responsive ──
            + "@media(max-width:700px){.cols,.prem-grid{grid-template-columns:1fr}.hero h1{font-size:34px}.cta{flex-direction:column;align-items:flex-start}.nav-links{display:none}}";
    }
}
