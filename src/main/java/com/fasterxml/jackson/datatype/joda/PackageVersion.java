/*
 * Exposes a fixed version value for the module, parsed once from a version string plus group and
 * artifact ids, through the Versioned interface.
 */
package com.fasterxml.jackson.datatype.joda;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion
    implements Versioned
{
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.8.6", "com.fasterxml.jackson.datatype", "jackson-datatype-joda");

    @Override
    public Version version() {
        return VERSION;
    }
}
