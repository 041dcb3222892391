package com.esri.android.map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for the map's tests, whose layers read the REST replacement over httpclient 4.5:
 * Android's own old org.apache.http classes in android-all are left to the class path, where the
 * project's httpclient comes first.
 */
public class MapTestRunner extends RobolectricTestRunner {

  public MapTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.").build();
  }
}
