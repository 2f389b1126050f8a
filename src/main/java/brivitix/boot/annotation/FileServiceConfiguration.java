/*
 * Declares a single FastDFSClient bean, created with its no-argument constructor.
 */
package brivitix.boot.annotation;

import brivitix.file.fastdfs.FastDFSClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FileServiceConfiguration {

    @Bean
    public FastDFSClient fastDFSClient() {
        return new FastDFSClient();
    }

}
