/*
 * Mirrors a nested shape, data then packages then PMP, as public fields. PMP holds the recommended
 * version string, the latest image and a map of images by key, and each image gives a version, a
 * beta flag and a release URL.
 */
package com.dallator.cnArcher.model;

import java.util.Map;

public class SoftwareData {

    public Data data;

    public static class Data {
        public Packages packages;
    }

    public static class Packages {
        public PackagesData PMP;
    }

    public static class PackagesData {
        //#################### PMP ######################
        public String RECOMMENDED_VER;
        public Image LATEST_IMAGE;
        public Map<String, Image> versions;
    }

    public static class ReleaseInfo {
        public String url;
    }

    public static class Image {
        public String version;
        public boolean beta;
        public ReleaseInfo releaseInfo;
    }
}
