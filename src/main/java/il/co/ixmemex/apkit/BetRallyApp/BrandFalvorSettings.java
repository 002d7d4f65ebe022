/*
 * Holds per-build settings for the web wrapper, chosen from BuildConfig.FLAVOR and from isSBTech.
 * These include the landing page, cookie names, the login URL and script, the session cookie and
 * the block strategy. isSBTech returns true, so the SBTech branches are the ones taken.
 * IsResponsive then decides between the responsive and the non-responsive login forms.
 * getBlockStrategy and getLandingPageURL work out their value on first call and cache it in a
 * field, so each instance decides once.
 */
package il.co.ixmemex.apkit.BetRallyApp;

public class BrandFalvorSettings {

    public boolean isSBTech()
    {
        return true;
    }

    public boolean DontWaitFullLoadBeforeSwitching()
    {
        return false;
    }

    public boolean mustHaveSession()
    {
        return (BuildConfig.FLAVOR.equals("TenBet"));
    }

    public boolean SkipSplashPage()
    {
        return (isSBTech());
    }

    /**
     * Created on first call and reused after that. Because isSBTech returns true, this yields a
     * VersionBlockStrategy.
     */
    public IBlockStrategy getBlockStrategy() {
        if (mBlockStrategy == null)
        {
            if (!(isSBTech())) {
                mBlockStrategy = new DashboardBlockStrategy();
            } else {
                mBlockStrategy = new VersionBlockStrategy();
            }
        }

        return mBlockStrategy;
    }

    private String mLandingPageURL=null;
    public String getLandingPageURL() {
        // Flavors are matched by exact name, except the BRIndia prefix, and any unlisted flavor
        // falls to the last URL. With FLAVOR "TenBetJapan", the third URL is chosen.
        if (mLandingPageURL == null)
        {

            if (BuildConfig.FLAVOR.equals("BetRally"))
            {
                mLandingPageURL = "https://www.brand-one.example/it/?app=BrandOneApp";
            } else if (BuildConfig.FLAVOR.equals("TenBet") || BuildConfig.FLAVOR.equals("PlayChina"))
            {
                mLandingPageURL = "https://m.brand-two.example/?app=BrandTwoApp#home";
            } else if (BuildConfig.FLAVOR.equals("TenBetJapan"))
            {
                mLandingPageURL = "https://www.brand-three.example/?app=BrandThreeApp#home";
            } else if (BuildConfig.FLAVOR.equals("BetRallyIndia") || BuildConfig.FLAVOR.startsWith("BRIndia") )
            {
                mLandingPageURL = "https://www.brand-four.example/?app=BrandFourApp";
            } else if (BuildConfig.FLAVOR.equals("TenBetThailand")) {
                mLandingPageURL = "https://m.brand-five.example/?app=BrandFiveApp#home";
            } else if (BuildConfig.FLAVOR.equals("BetRallyMain")) {
                mLandingPageURL = "https://www.brand-six.example/?app=BrandSixApp";
            } else if (BuildConfig.FLAVOR.equals("BetRallyArabia")) {
                mLandingPageURL = "https://www.brand-seven.example/?app=BrandSevenApp";
            } else if (BuildConfig.FLAVOR.equals("BRStaging")) {
                mLandingPageURL = "https://staging.brand-eight.example/it/?app=stagingapp";
            } else {
                mLandingPageURL = "https://www.brand-nine.example/?app=BrandNineApp";
            }
        }

        return mLandingPageURL;
    }

    public boolean isAppsFlyer()
    {
        return false;
    }


    public String getUserCookieName()
    {
        String retVal = null;
        if (isSBTech()) {
            retVal = "remeberedUsername";
        }

        return retVal;
    }

    public String getPasswordCookieName()
    {
        String retVal = null;
        if (isSBTech()) {
            retVal = "remeberedToken";
        }

        return retVal;
    }

    public String getAutoLoginCookie()
    {
        return "isRememberMeChecked=true";
    }

    public String getBTagCookieName()
    {
        return "btCookie_IncomeAccessBTAG";
    }

    public String getFirstRequestCookieName()
    {
        return "firstrequest";
    }

    /**
     * A null or empty site URL is returned unchanged. Any exception while rewriting also leaves
     * the input unchanged.
     */
    public String getLoginURL(String siteURL)
    {
        String returnURL = siteURL;

        if (isSBTech()) {
            if (!(PreferencesHelper.isEmptyString(siteURL))) {
                try {
                    if (IsResponsive()) {
                        if (siteURL.contains("?")) {
                            returnURL = siteURL.replace("?", "login_panel/?");
                        } else {
                            returnURL = siteURL + "/login_panel/";
                        }
                    } else {
                        // Non-responsive flavors, those whose name contains "tenbet", swap the
                        // fragment instead. A URL without "#home" comes back unchanged.
                        returnURL = siteURL.replace("#home", "#login_panel");
                    }
                } catch (Exception ex) {
                }
            }
        }

        return returnURL;
    }

    public boolean isLoginURL(String siteURL)
    {
        boolean retVal = false;

        if (isSBTech()) {
            if (!(PreferencesHelper.isEmptyString(siteURL))) {
                // Matches both forms produced by getLoginURL, the login_panel path and the
                // #login_panel fragment.
                retVal = siteURL.contains("login_panel");
            }
        }

        return retVal;
    }

    /**
     * Builds JavaScript to run in the page. It acts only when both the user-name and password
     * inputs exist: the responsive form clicks the first user-info button, and the other form
     * calls LoginBlock.login(). Non-SBTech settings get an empty script.
     */
    public String getLoginScript()
    {
        String sLoginScript ;
        if (!(isSBTech())) {
            sLoginScript = "";
        } else {
            if (IsResponsive()) {
                sLoginScript = " var userNameTemp=  document.getElementById('Center_LoginResponsiveBlock_21594-responsive-login-name-input');" +
                        "var passwordTemp = document.getElementById('Center_LoginResponsiveBlock_21594-responsive-login-password-input');" +
                        "if(!!userNameTemp && !!passwordTemp) { " +
                        "var col = document.getElementsByClassName('user-info__button');" +
                        "if(col.length>0) {" +
                        "col[0].click();" +
                        "}" +
                        "}";
            } else {
                sLoginScript = "var userNameTemp = document.getElementById('Username');" +
                "var passwordTemp = document.getElementById('Password'); " +
                "if(!!userNameTemp && !!passwordTemp) { " +
                "LoginBlock.login();" +
                "}";
            }
        }

        return sLoginScript;
    }

    public String getSessionCookie() {
        String sessionCookie = null;
         if (isSBTech()) {
            sessionCookie = "sbtssid";
         }

         return sessionCookie;
    }

    public int getSessionTimeOut() {
        return 15;
    }

    public String GetBTag()
    {
        String bTag = null;

        // Only this one flavor carries a built-in bTag; every other flavor gets null.
        if (BuildConfig.FLAVOR.equals("BRIndiaAff1")) {
            bTag = "YOUR_BTAG";
        }
        return bTag;
    }

    public String GetBTagCookie(String referrer)
    {
        String bTagCookie = null;
        // A null or empty referrer gives null, otherwise "btCookie_IncomeAccessBTAG=<referrer>".
        if (!(PreferencesHelper.isEmptyString(referrer))) {
            bTagCookie = getBTagCookieName() + "=" + referrer;
        }

        return bTagCookie;
    }

    public boolean IsResponsive()
    {
        // The check is case-insensitive. For example, "TenBetJapan" lowercases to "tenbetjapan",
        // so it is not responsive, while "BetRally" is.
        return !(BuildConfig.FLAVOR.toLowerCase().contains("tenbet"));
    }

    public boolean isBTagService()
    {
        return false;
    }

    /**
     * Cache filled by getBlockStrategy.
     */
    private IBlockStrategy mBlockStrategy = null;

}
