package com.taldavo.android.member.util;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for comparing versions of Caretalk components.
 */
public final class VersionUtils {

    /*
     * Can't instantiate this class.
     */
    private VersionUtils() {
    }

    /**
     * Online Care platform versions that serve CareTalks appointments.
     */
    public static final VersionSet CARETALKS_APPOINTMENTS_FEATURE = new VersionSet("O2.0.0-");

    /**
     * Online Care platform versions that serve visits for a member's dependents.
     */
    public static final VersionSet CARETALKS_DEPENEDENT_FEATURE = new VersionSet("O2.0.0-");

    /**
     * Given a simple version (client or platform) and a version set,
     * determine if the version set supports the version.
     *
     * @param versionString a simple (client or platform) version string
     * @param versionSetString a Caretalk Version Set string
     * @return true if the version is in the set; false if not
     */
    public static boolean isVersionSupportedBySet(String versionString,
            String versionSetString){
        // Malformed strings throw IllegalArgumentException. It is also thrown if the version's
        // component letter differs from a range it is compared against.
        VersionSet vs = new VersionSet(versionSetString);
        Version c = new Version(versionString);

        return vs.contains(c);
    }


    /**
     * Given two versions and the version sets each one supports, determine
     * if each version is supported by the other's set.
     *
     * @param clientVersionString the client version
     * @param supportedClientString the versions supported by the client
     * @param platformVersionStr the platform version
     * @param supportedPlatformsStr the versions supported by the platform
     * @return true if both versions are mutually supported; false if not
     */
    public static boolean areVersionsCompatible(String clientVersionString,
            String supportedClientString, String platformVersionStr,
            String supportedPlatformsStr) throws IllegalArgumentException {


        Version v1 = new Version(clientVersionString);
        Version v2 = new Version(platformVersionStr);
        VersionSet s1 = new VersionSet(supportedClientString);
        VersionSet s2 = new VersionSet(supportedPlatformsStr);

        // Each side's supported set must contain the other side's version. A malformed string or a
        // component mismatch throws IllegalArgumentException instead of returning false.
        return (s1.contains(v2) && s2.contains(v1));

    }

    /**
     * Any RuntimeException here gives false rather than an error. This covers a malformed
     * installed version, a component mismatch with the set, and a null along the way.
     */
    public static boolean isFeatureSupported(VersionSet versionSet){
        boolean result = false;

        try {
            final MemberAppData appData = MemberAppData.getInstance();
            final InstallationConfiguration installationConfiguration = appData
                    .getInstallationConfiguration();
            String cmpversion = installationConfiguration.getVersion();
            Version version= new Version(cmpversion);

            result = versionSet.contains(version);

        } catch (RuntimeException e) {
            result = false;
        }

        return result;
    }

    /**
     * Client version component. For example, Online Care is version 'O'
     */
    static enum VersionComponent {

        /**
         * Each code is the first character of a version string, e.g. 'O' in "O2.2.0".
         */
        ONLINE_CARE('O'),
        UMBRELLA('U'),
        IOS('I'),
        ANDROID('A'),
        CLIENT('C');

        private final char code;

        private VersionComponent(char version) {
            this.code = version;
        }

        /**
         * This overloads the enum's valueOf(String). The match is exact and case-sensitive, and an
         * unknown letter throws.
         */
        static VersionComponent valueOf(char version) {
            for( VersionComponent vc : values() ) {
                if(vc.code == version) {
                    return vc;
                }
            }
            throw new IllegalArgumentException("Bad code '" + version + "'");
        }
    }

    /**
     * i.e. O2.2.0
     */
    static final class Version implements Comparable<Version> {

        private final VersionComponent component;
        private int major;
        private int minor;
        private int revision;

        Version(VersionComponent component, int major, int minor, int revision) {
            this.component = component;
            this.major = major;
            this.minor = minor;
            this.revision = revision;
        }

        /**
         * Given a string, create a Version object.
         *
         * @param version a valid version string
         */
        @SuppressWarnings({"PMD.AvoidThrowingNewInstanceOfSameException"})
        Version(String version) {
            // Six characters is the shortest valid form: a letter plus three single-digit numbers
            // and two dots, as in "O1.2.3".
            if(version == null  ||
               version.length() < 6) {
                throw new IllegalArgumentException(
                        "Invalid version string \""+ version + "\"");
            }

            char c = version.charAt(0);
            component = VersionComponent.valueOf(c);

            // The split is on a literal dot. "O2.2.0" yields "2", "2", "0". Trailing empty parts
            // are dropped, so "O2.2." yields two parts and is rejected, as is a fourth part.
            String[] parts = version.substring(1).split("\\.");
            if(parts.length != 3) {
                throw new IllegalArgumentException(
                        "Invalid version string \""+ version + "\"");
            }

            try {
                major = Integer.parseInt(parts[0]);
            } catch(NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Invalid version string \"" + version + "\"");
            }

            try {
                minor = Integer.parseInt(parts[1]);
            } catch(NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Invalid version string \"" + version + "\"");
            }

            try {
                revision = Integer.parseInt(parts[2]);
            } catch(NumberFormatException e) {
                throw new IllegalArgumentException(
                        "Invalid version string \"" + version + "\"");
            }

        }

        /**
         * @see Comparable#compareTo(Object)
         */
        @Override
        public int compareTo(Version rhs) {

            // Versions of different components have no order, so this throws. The exception
            // propagates through range and set lookups.
            if(this.component != rhs.component) {
                throw new IllegalArgumentException(
                        "Incompatible version components");
            }

            // The comparison is numeric, field by field, so O2.10.0 sorts after O2.9.0.
            if(this.major < rhs.major) {
                return -1;
            } else if(this.major > rhs.major) {
                return 1;
            }

            if(this.minor < rhs.minor) {
                return -1;
            } else if(this.minor > rhs.minor) {
                return 1;
            }

            if(this.revision < rhs.revision) {
                return -1;
            }

            return (this.revision > rhs.revision) ? 1 : 0;
        }

        public VersionComponent getComponent() {
            return component;
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(component.code).append(major);
            sb.append('.').append(minor).append('.').append(revision);
            return sb.toString();
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object obj) {

            if(!(obj instanceof Version)) {
                return false;
            }

            Version rhs = (Version)obj;
            return (component == rhs.component &&
                    major == rhs.major &&
                    minor == rhs.minor &&
                    revision == rhs.revision);
        }

        /**
         * @see Object#hashCode()
         */
        @Override
        public int hashCode() {
            // This uses the same four fields as equals, so equal versions always hash alike.
            int hash = component.hashCode();
            hash ^= (major << 24);
            hash ^= (minor << 16);
            hash ^= (revision << 8);
            return hash;
        }
    }

    /**
     * Represents a caretalk version range (e.g. "O1.2.3-O4.5.6")
     */
    static final class VersionRange {
        private final Version min;
        private final Version max;

        VersionRange(Version min, Version max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Accepted forms are "O1.0.0", "O1.0.0-O2.0.0", "-O2.0.0" (no lower bound) and "O1.0.0-"
         * (no upper bound). A lone "-" is rejected. Only the first dash splits.
         */
        VersionRange(String s) {
            int dash = s.indexOf('-');
            // Single version?
            if(dash < 0) {
                min = new Version(s);
                max = min;
            } else {
                String low = s.substring(0, dash);
                String high = s.substring(dash + 1);

                min = (low.length() == 0) ? null : new Version(low);
                max = (high.length() == 0) ? null : new Version(high);

                if(min == null && max == null) {
                    throw new IllegalArgumentException(
                            "Bad version range \""+ s + "\"");
                }
            }
        }

        /**
         * Both bounds are inclusive. The constructor guarantees that at least one bound is
         * non-null.
         */
        boolean contains(Version version) {
            if(min == null) {
                return max.compareTo(version) >= 0;
            }

            if(max == null) {
                return min.compareTo(version) <= 0;
            }

            return min.compareTo(version) <= 0 && max.compareTo(version) >= 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // This writes back the same forms the constructor accepts: a single version when both
            // bounds are equal, otherwise a dash with the missing bounds left empty.
            if(min == null || max == null || !min.equals(max)) {

                if(min != null) {
                    sb.append(min.toString());
                }
                sb.append('-');
                if(max != null) {
                    sb.append(max.toString());
                }
            } else {
                sb.append(min.toString());
            }

            return sb.toString();
        }
    }

    /**
     * Version Set Class
     */
    static final class VersionSet {
        private final List<VersionRange> ranges = new ArrayList<VersionRange>();

        /**
         * Given a version set string, construct the object. The string is a
         * comma separated list of versions or version ranges.
         *
         * @param set a version set string
         */
        @SuppressWarnings({"PMD.AvoidThrowingNewInstanceOfSameException"})
        VersionSet(String set) {
            // Anything shorter than one six-character version cannot hold a valid entry.
            if(set == null || set.length() < 6) {
               throw new IllegalArgumentException(
                        "Bad version set string \"" + set + "\"");
            }

            // Entries are not trimmed. "O1.0.0, O2.0.0" fails because ' ' is not a component code.
            // An empty middle entry, as in "a,,b", also throws, while a trailing comma is dropped
            // by split.
            String[] versions = set.split("\\,");

            for(String version : versions) {
                ranges.add(new VersionRange(version));
            }
        }

        /**
         * Does this version set contain the given version.
         *
         * @param version a version to look for
         * @return true if the set contains the version; false otherwise
         * @throws IllegalArgumentException if the version's component differs
         *         from that of a checked range
         */
        boolean contains(Version version) {

            // The first matching range returns true. A range of another component throws before
            // any later range is checked.
            for(VersionRange range : ranges) {
                if(range.contains(version))
                    return true;
            }

            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for(VersionRange range : ranges) {
                if(sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(range.toString());
            }
            return sb.toString();
        }
    }
}
