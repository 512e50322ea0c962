// Stand-in for svg-android's SVGBuilder (com.larvalabs.svgandroid, no served artifact): reads an SVG
// resource and builds an SVG; the parsing and rendering are handed on to com.caverock:androidsvg.
package com.larvalabs.svgandroid;

import android.content.res.Resources;

public class SVGBuilder {

    private Resources resources;
    private int resourceId;

    public SVGBuilder readFromResource(Resources resources, int resId) {
        this.resources = resources;
        this.resourceId = resId;
        return this;
    }

    public SVG build() throws SVGParseException {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resourceId).renderToPicture());
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }
}
