package com.esri.core.internal.tasks.f.a;

/**
 * The parameters of a related records query on a local geodatabase layer.
 */
public class b extends com.esri.core.internal.tasks.ags.f.a {
}
