/*
 * Finds each meta tag in the page text with a regex and reads its property and content attributes.
 * It then passes only og: properties to processProperty of the base parser, which holds the
 * content given to the constructor.
 */
package com.raldator.android.common.protocol;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLParserOpengraph;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the OpenGraph properties of a page from its meta tags.
 */
public class TLAParserOpengraph extends TLParserOpengraph
{

    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Values must be quoted with double or single quotes, which fill group 2 or group 3; unquoted
     * values are not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public TLAParserOpengraph(String content, boolean debug)
    {
        super(TLALogger.getLogger(), content, debug);
    }

    @Override
    protected void doParse()
    {
        Matcher meta = META.matcher(content);
        while (meta.find())
        {
            String property = null;
            String value = null;
            Matcher attribute = ATTRIBUTE.matcher(meta.group());
            while (attribute.find())
            {
                // For <meta property="og:title" content='Hi'>, the loop gives property "og:title"
                // and value "Hi"; when an attribute repeats, the last one wins.
                String text = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                // Only attribute names are lowercased, so PROPERTY= also matches, while values
                // keep their case.
                String name = attribute.group(1).toLowerCase();
                if (name.equals("property"))
                    property = text;
                else if (name.equals("content"))
                    value = text;
            }
            // A tag with no content attribute still reaches processProperty, with a null value.
            if (property != null && property.startsWith("og:"))
            {
                processProperty(property, value);
            }
        }
    }
}
