package com.esri.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for code that reaches servers through the SDK's HTTP layer: android-all holds a
 * few of Android's old org.apache.http classes, which must not hide the served httpclient's.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

  public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http")
        // the package list is not part of a configuration's identity, so that a sandbox of the
        // plain runner would be taken again; a class named too makes this one its own
        .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
  }
}
