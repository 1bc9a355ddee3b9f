package com.drabedex.viewer.preferences;

import java.net.URI;

/**
 * Decides whether a configured creator or promoter centre link may be opened in the browser. An
 * empty setting, as in builds without a centre, never opens.
 */
public final class ViewerCenterLink {
    private ViewerCenterLink() {}

    /**
     * Only an absolute https link with a host and no user info passes; anything that does not
     * parse counts as not configured.
     */
    public static boolean valid(String link) {
        if (link == null || link.trim().isEmpty() || !link.equals(link.trim())) return false;
        try {
            URI uri = new URI(link);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (Exception invalid) {
            return false;
        }
    }
}
