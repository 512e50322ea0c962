/*
 * Describes a store of Responses kept in files, looked up by URI, with a way to get the latest
 * one.
 */
package com.raldator.android.data.files;

import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;

// Cache of Responses kept in files
public interface FileCache {

    Response get(String uri);
    Response getLatest();

    void put(ResourceMeta meta);
    void putNamed(ResourceMeta meta, String name);

    void remove(String uri);
}
