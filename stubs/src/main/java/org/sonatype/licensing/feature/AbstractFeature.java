/* Stand-in for the licensing library's base class of license features (the plug-in's features name themselves). */
package org.sonatype.licensing.feature;

public abstract class AbstractFeature
    implements Feature
{
}
