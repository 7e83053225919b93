/*
 * Wraps an InputStream as a Spring resource with a caller-given file name and length, which upload
 * converters read instead of the base length check that would read through and consume the stream.
 */
package com.raltetix.ctbj.common;

import java.io.InputStream;

import org.springframework.core.io.InputStreamResource;

/**
 * @description: RestTemplate 上传文件时使用 InputStream 存文件，而非File对象
 **/
public class RestTemplateInputStreamResource extends InputStreamResource {
    private long length;
    private String name;
    public RestTemplateInputStreamResource(InputStream inputStream) {
        super(inputStream);
    }

    public RestTemplateInputStreamResource(InputStream inputStream, Long length, String name) {
        super(inputStream);
        this.length = length;
        this.name = name;
    }

    @Override
    public String getFilename() {
        return name;
    }

    @Override
    public long contentLength() {
        // Reports 1 when length is 0, which is always so after the one-argument constructor; the
        // three-argument constructor unboxes length, so a null Long throws NullPointerException.
        return this.length == 0 ? 1 : this.length;
    }
}
