/*
 * Reads orientation and capture time from JPEG bytes. parse walks the JPEG markers to the Exif
 * APP1 segment, checks the TIFF header for byte order, then scans the 0th IFD entries for the
 * orientation and DateTime tags. The field helpers read parts of 12-byte entries through readInt.
 * parseDateTime turns the ASCII timestamp into epoch millis in the default time zone. Missing or
 * invalid data leaves ExifData at its defaults.
 */
package com.raldator.android.exif;

import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.LogFormat;

import java.util.GregorianCalendar;

public class ExifParser {

    /**
     * Defaults are UNDEFINED orientation and time 0, and parse leaves them as they are when the
     * tag is absent or rejected.
     */
    public static class ExifData {
		public TLABitmapUtils.Orientation orientation = TLABitmapUtils.Orientation.UNDEFINED;
        public long timeMillis;
    }

	/**
	 * A null array gives defaults, a negative dataLength means the whole array, and a result of
	 * zero or less gives defaults.
	 */
	public static ExifData parse(byte[] data, int dataLength) {
        final ExifData exif = new ExifData();

        if(data == null)
            return exif;

        if(dataLength < 0)
            dataLength = data.length;

        if(dataLength <= 0)
            return exif;

        int offset = 0;
        boolean app1found = false;
        int app1DataLength = 0;

        // Each pass takes one marker: its 0xff prefix, its type and, for segments, a 2-byte
        // length.
        for(; offset + 3 < data.length; ) {
            if((data[offset++] & 0xff) != 0xff)
                break; // not a jpeg file
            // The type is read without advancing, so a repeated 0xff is read again as the prefix
            // on the next pass.
            int type = data[offset] & 0xff;
            if(type == 0xff)
                continue; // padding, the repeated 0xff starts the marker
            offset++;
            if(type == 0xd8 || type == 1) // SOI (start of image), padding
                continue;
            if(type == 0xd9) // EOI (end of image)
                break;
            if(type == 0xda) // SOS (start of scan)
                break;
            // The length is big-endian and counts its own 2 bytes but not the marker, so
            // offset+length is the next marker; a length of 16 at offset 4 leads to 20.
            int length = readShort(data, offset, false);
            if(length < 2 || offset + length > data.length) {
                TLALogger.warn("Exif::parse: invalid jpeg tag data length");
                break;
            }

            // APP1 starting with "Exif" followed by 0x0000
            if(type == 0xe1 && length >= 8
                    && readInt(data, offset + 2, 4, false) == 0x45786966
                    && readInt(data, offset + 6, 2, false) == 0) {
                app1found = true;
                app1DataLength = length - 8; // length field + "Exif" + 0x0000
                // After this skip, offset points at the TIFF header, the origin of all IFD offsets
                // below; a length of 100 leaves 92 TIFF bytes.
                offset += 8;

                break; // APP1 tag found
            }

            offset += length;
        }

        // At least the 8-byte TIFF header must follow the Exif prefix.
        if(!app1found || app1DataLength <= 8) {
            return exif;
        }

        boolean little;
        int header;

       	if(!((header = readInt(data, offset, 4, false)) == 0x49492a00 || header == 0x4d4d002a)) { // TIFF header: "II" (little) or "MM" (big) + 0x2a
            TLALogger.warn("Exif::parse: invalid TIFF header: " + Integer.toHexString(header));
            return exif;
        }

        // Every later multi-byte read uses this byte order.
        little = header == 0x49492a00;

	    int size = readInt(data, offset + 4, 4, little); // offset to 0th IFD
        size += 2; // skip the IFD entry count (2b)

        // The IFD must start past the 8-byte header, so size is at least 10; the usual offset 8
        // gives size 10.
        if(size < 10 || size > app1DataLength) {
            TLALogger.warn("Exif::parse: invalid TIFF IFD0 offset");
            return exif;
        }

        // The count sits 2 bytes before the first entry, because size was already moved past it.
        final int ifdEntryCount = readInt(data, offset + size - 2, 2, little);

	    boolean orientationFound = false;

        // IFD entries are 12 bytes each
        for(int i = 0; i < ifdEntryCount && size + 12 <= app1DataLength; ++i) {
            int tag = readShort(data, offset + size, little);
            switch(tag) { // IFD entry tag
                case 0x112: { // orientation (274)
                    // Only the first orientation entry is used.
                    if(orientationFound)
                        break;

                    final int o = readOrientation(data, offset + size, little);
                    final TLABitmapUtils.Orientation[] orientations = TLABitmapUtils.Orientation.values();

                    // The value indexes Orientation.values() directly, so the enum order must
                    // follow Exif numbering; 0 or out-of-range values keep UNDEFINED.
                    if(o > 0 && o < orientations.length) {
                        exif.orientation = orientations[o];
                    } else {
                        TLALogger.debug("Exif::parse: unsupported orientation: " + o);
                    }

                    // This is set even for unsupported values, so a later duplicate entry cannot
                    // override it.
                    orientationFound = true;

                    break;
                }

                case 0x132: { // DateTime (306)
                    int type = readDataType(data, offset + size, little);

                    if(type != 2) { // 2: ASCII
                        TLALogger.debug("Exif::parse: time - unsupported value type: " + type);
                        break;
                    }

                    // A count mismatch is only logged, and parsing goes on.
                    final int count = readDataCount(data, offset + size, little);

                    if(count != 20) { // yyyy:MM:dd HH:mm:ss plus terminating 0
                        TLALogger.debug("Exif::parse: time - unsupported value count: " + count);
                    }

                    final int valueOffset = readValueOffset(data, offset + size, little); // TIFF offset to the value
                    // For app1DataLength 92 and count 20, valueOffset must be at most 72; max with
                    // 19 keeps the parsed characters in bounds when count is smaller.
                    if(valueOffset < 0 || count < 0 || valueOffset > app1DataLength - Math.max(count, 19)) { // yyyy:MM:dd HH:mm:ss is 19 bytes
                        TLALogger.debug("Exif::parse: time - value offset out of bounds: " + valueOffset + " (len=" + app1DataLength + ")");
                        break;
                    }

                    // valueOffset is relative to the TIFF header, hence the added offset.
                    exif.timeMillis = parseDateTime(data, offset + valueOffset, little);

                    if(exif.timeMillis <= 0) {
                        TLALogger.debug("Exif::parse: time - getTiffDate failed: ");
                        LogFormat.logBytes(TLALogger.getLogger(), data, offset + valueOffset, count);
                    }
                }
            }

            // Unhandled tags are skipped by the same 12-byte step.
            size += 12;
        }

        if(!orientationFound)
            TLALogger.debug("Exif::parse: orientation not found");

        return exif;
    }

    /**
     * readShort reads 2 bytes at offset, and the helpers below each take an entry start: type at
     * +2, count at +4, value or value offset at +8.
     */
    private static int readShort(byte[] buffer, int offset, boolean little) {
        return readInt(buffer, offset, 2, little);
    }

    private static int readDataType(byte[] buffer, int offset, boolean little) {
        return readInt(buffer, offset + 2, 2, little);
    }

    private static int readDataCount(byte[] buffer, int offset, boolean little) {
        return readInt(buffer, offset + 4, 4, little);
    }

    private static int readValueOffset(byte[] buffer, int offset, boolean little) {
        return readInt(buffer, offset + 8, 4, little);
    }

    private static int readOrientation(byte[] buffer, int offset, boolean little) {
        return readInt(buffer, offset + 8, 2, little);
    }

    /**
     * Expects "yyyy:MM:dd HH:mm:ss". Separators are skipped unchecked, each digit group is checked
     * and range-tested, and any failure returns 0.
     */
    private static long parseDateTime(byte[] bytes, int offset, boolean little) {
        int year = 0;
        int month = 0;
        int day = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int i;

        boolean success = true;

        for(i = 0; i < 4; ++i) { // year
            int c = bytes[offset++];
            if(c < '0' || c > '9') { success = false; break; }
            year = year * 10 + (c - '0');
        }

        if(!success)
            return 0;

        offset++; // ':'

        for(i = 0; i < 2; ++i) { // month
            int c = bytes[offset++];
            if(c < '0' || c > '9') { success = false; break; }
            month = month * 10 + (c - '0');
        }

        if(!success)
            return 0;

        if(month < 1 || month > 12)
            return 0;

        offset++; // ':'

        for(i = 0; i < 2; ++i) { // day
            int c = bytes[offset++];
            if(c < '0' || c > '9') { success = false; break; }
            day = day * 10 + (c - '0');
        }

        if(!success)
            return 0;

        if(day < 1 || day > 31)
            return 0;

        offset++; // ' '

        for(i = 0; i < 2; ++i) { // hour
            int c = bytes[offset++];
            if(c < '0' || c > '9') { success = false; break; }
            hours = hours * 10 + (c - '0');
        }

        if(!success)
            return 0;

        if(hours > 23)
            return 0;

        offset++; // ':'

        for(i = 0; i < 2; ++i) { // minutes
            int c = bytes[offset++];
            if(c < '0' || c > '9') { success = false; break; }
            minutes = minutes * 10 + (c - '0');
        }

        if(!success)
            return 0;

        if(minutes > 59)
            return 0;

        offset++; // ':'

        for(i = 0; i < 2; ++i) { // seconds
            int c = bytes[offset++];
            if(c < '0' || c > '9') { success = false; break; }
            seconds = seconds * 10 + (c - '0');
        }

        if(!success)
            return 0;

        if(seconds > 59)
            return 0;

        // Calendar months are zero-based, and day is not checked against month; a lenient calendar
        // rolls 02:31 over into March.
        final GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hours, minutes, seconds);
        long timeMillis = 0;

        // Any exception leaves 0, which parse treats as failure.
        try {
            timeMillis = cal.getTimeInMillis();
        } catch(Exception e) { }

        return timeMillis;
    }

    /**
     * Combines `bytes` bytes into an int. For little-endian it starts at the last byte and walks
     * back, so 0x2a,0x00 gives 42 little and 0x2a00 big. Four bytes with the top bit set give a
     * negative result.
     */
    private static int readInt(byte[] buffer, int offset, int bytes, boolean little) {
        int c = 0;
        int step = 1;

        if(little) {
            offset += bytes - 1;
            step = -1;
        }

        while(bytes-- > 0) {
            // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
            c = c << 8 | buffer[offset] & 0xff;
            offset += step;
        }

        return c;
    }

}
