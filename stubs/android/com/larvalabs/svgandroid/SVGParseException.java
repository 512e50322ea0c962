// Stand-in for svg-android's SVGParseException (com.larvalabs.svgandroid, no served artifact):
// an unchecked error while reading an SVG.
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {

    public SVGParseException(Throwable cause) {
        super(cause);
    }
}
