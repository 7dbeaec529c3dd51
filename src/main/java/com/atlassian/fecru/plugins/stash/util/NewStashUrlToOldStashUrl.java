package com.atlassian.fecru.plugins.stash.util;

import java.util.Locale;
import java.util.function.Function;

import javax.inject.Named;

/**
 * Turns an HTTP clone URL of a newer remote Git server, whose project key is in lower case
 * ({@code .../scm/proj/repo.git}), into the form older ones give ({@code .../scm/PROJ/repo.git}).
 * A URL without {@code /scm/} comes back unchanged.
 */
@Named
public class NewStashUrlToOldStashUrl implements Function<String, String> {
    private static final String SCM = "/scm/";

    @Override
    public String apply(final String url) {
        if (url == null || !url.contains(SCM)) {
            return url;
        }
        final int keyStart = url.indexOf(SCM) + SCM.length();
        final int slash = url.indexOf('/', keyStart);
        // If no slash follows the key, the rest of the URL is taken as the key and upper-cased.
        final int keyEnd = slash < 0 ? url.length() : slash;
        // Locale.ROOT gives the same upper case under any default locale. In Turkish, for example,
        // i would otherwise become a dotted capital.
        return url.substring(0, keyStart) + url.substring(keyStart, keyEnd).toUpperCase(Locale.ROOT) + url.substring(keyEnd);
    }
}
