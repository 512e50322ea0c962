/*
 * Describes one piece of local media: where it comes from, its type, size, dimensions, duration
 * and remote address, on top of the shared LocalObject state. The copy constructor duplicates
 * these fields and can record the copied-from instance in extras, so later code can compare the
 * content with its previous version.
 */
package com.raldator.android.data;

public class LocalContent extends LocalObject {

    public ContentSourceType sourceType;
    public String sourceUri;
    public String mimeType;
    public long size;
    public int width;
    public int height;
    public long duration;
    public String remoteUri;

    public LocalContent() {

    }

    /**
     * Copies every media field from other; with value set, the source instance itself is kept in
     * extras under "tmp.old.content", otherwise any such entry is dropped so the copy does not
     * point to an older version. With a null source only super(other) runs and the fields keep
     * their defaults.
     */
    public LocalContent(final LocalContent other, final boolean value) {
        super(other);
        if (other != null) {

            sourceUri = other.sourceUri;
            sourceType = other.sourceType;
            mimeType = other.mimeType;
            size = other.size;
            width = other.width;
            height = other.height;
            duration = other.duration;
            remoteUri = other.remoteUri;

            // The stored value is the source object itself, not a copy, so later changes to other
            // show through it.
            if (value) {
                extras.put("tmp.old.content", other);
            } else {
                extras.remove("tmp.old.content");
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(super.toString());
        sb.append(", uri[").append(sourceUri);
        sb.append("], src.t:").append(sourceType);
        sb.append(", mime[").append(mimeType);
        sb.append("], sz:").append(size);
        sb.append(", w:").append(width);
        sb.append(", h:").append(height);
        sb.append(", d:").append(duration);
        sb.append(", uri.r[").append(remoteUri);
        sb.append("]}");
        return sb.toString();
    }

}
