// Stand-in for the maker's Comparator library, which no registry serves.
package com.bratavia.comparator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the maker's Comparator library, which no registry serves. decompare reads the
 * server payload encoding: Base64 of GZIP-compressed UTF-8 JSON, and returns the JSON's bytes.
 */
public class Comparator {

    public byte[] decompare(String data) throws IOException {
        return IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data))));
    }
}
