package brivitix.boot.annotation;

import brivitix.file.fastdfs.FastDFSClient;

import com.github.tobato.fastdfs.FdfsClientConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.context.annotation.Import;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * 标记在/boot/Application上，以引入EnableFileService
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@EnableMBeanExport(registration = RegistrationPolicy.IGNORE_EXISTING)
@Import({ FdfsClientConfig.class, FastDFSClient.class })
public @interface EnableFileService {
}
