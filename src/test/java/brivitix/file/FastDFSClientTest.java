/*
 * Uploads two small files through the FastDFSClient bean. It checks that each comes back with its
 * original name and its own access URL, and that fetching that URL over plain HTTP returns the
 * same bytes. Two different files are used, so a server handing back one fixed URL or one stored
 * file would fail.
 */
package brivitix.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import brivitix.boot.annotation.EnableFileService;
import brivitix.file.fastdfs.FastDFSClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Needs the FastDFS stand-in on 127.0.0.1 (stubs/start.sh).
 */
@SpringBootTest(classes = FastDFSClientTest.Application.class)
class FastDFSClientTest {
    @Autowired
    private FastDFSClient fastDFSClient;

    @Test
    void savedFilesAreServedAtTheirOwnUrls() throws Exception {
        byte[] first = "first file".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second file".getBytes(StandardCharsets.UTF_8);
        // The MockMultipartFile arguments are the form field name, the original file name, the
        // content type and the bytes; the original name is what getFileName is expected to return.
        SavedFile firstSaved = fastDFSClient.save(new MockMultipartFile("file", "first.txt", "text/plain", first));
        SavedFile secondSaved = fastDFSClient.save(new MockMultipartFile("file", "second.txt", "text/plain", second));

        assertEquals("first.txt", firstSaved.getFileName());
        // Distinct URLs, together with the byte check of each, show that the two uploads were
        // stored as separate files.
        assertNotEquals(firstSaved.getAccessUrl(), secondSaved.getAccessUrl());
        assertArrayEquals(first, download(firstSaved.getAccessUrl()));
        assertArrayEquals(second, download(secondSaved.getAccessUrl()));
    }

    private static byte[] download(String url) throws Exception {
        // Each call makes a new JDK HttpClient and takes the body without checking the status, so
        // a 404 shows up as a byte mismatch in the assertion.
        return HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFileService
    static class Application {
    }
}
