/*
 * Holds a pair of regex fragments, filled by Gson from JSON, and tests whether a move from one URL
 * to another matches both, each fragment prefixed with MainActivity.BASE_URL before compiling.
 */
package ru.caltaria.stosps.Catalog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.caltaria.stosps.MainActivity;

public class FromToUrlPattern {
    String fromUrlPattern;
    String toUrlPattern;

    public boolean check(String fromUrl, String toUrl) {
        String fromRegex = MainActivity.BASE_URL + fromUrlPattern;
        String toRegex = MainActivity.BASE_URL + toUrlPattern;
        Pattern p1 = Pattern.compile(fromRegex);
        Pattern p2 = Pattern.compile(toRegex);
        Matcher matcher1 = p1.matcher(fromUrl);
        Matcher matcher2 = p2.matcher(toUrl);
        // find() accepts a match anywhere in the URL, so trailing query strings or paths do not
        // prevent a match.
        boolean matchFound1 = matcher1.find();
        boolean matchFound2 = matcher2.find();
        if(matchFound1 && matchFound2){
            return true;
        } else {
            return false;
        }
    }
}
