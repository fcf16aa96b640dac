/*
 * Holds numeric ids and string tables for scene labels, and turns an id back into its detect-label
 * name. Ids below 1000 index DETECTLABELS directly. The region types 1001 to 1014 index
 * OPDETECTLABELS after 1001 is subtracted, so the order of those constants and of that array must
 * stay in step. IDS and LABELS pair entry by entry, with 41 entries each, and the two confidence
 * arrays hold per-index thresholds.
 */
package com.ixlalor.sencerecognizedsdk;

public class OPMGSCTypes extends MGSCTypes {
    public static final int MGSC_REGION_TYPE_BASE = 1000;
    public static final int MGSC_REGION_TYPE_BIRD_SCENE = 1001;
    public static final int MGSC_REGION_TYPE_DOCUMENT_SCENE = 1002;
    public static final int MGSC_REGION_TYPE_FLOWER_SCENE = 1003;
    public static final int MGSC_REGION_TYPE_GOURMET_SCENE = 1004;
    public static final int MGSC_REGION_TYPE_MOIRE_SCENE = 1005;
    public static final int MGSC_REGION_TYPE_POTRAIT_SCENE = 1006;
    public static final int MGSC_REGION_TYPE_INFANT_SCENE = 1007;
    public static final int MGSC_REGION_TYPE_CAT_FACE_SCENE = 1008;
    public static final int MGSC_REGION_TYPE_DOG_FACE_SCENE = 1009;
    public static final int MGSC_REGION_TYPE_PORTRAIT_FACE_SCENE = 1010;
    public static final int MGSC_REGION_TYPE_INFANT_FACE_SCENE = 1011;
    public static final int MGSC_REGION_TYPE_TREE_SCENE = 1012;
    public static final int MGSC_REGION_TYPE_PHOTOSPHERE_SCENE = 1013;
    public static final int MGSC_REGION_TYPE_FLOWERAL_SEA_SCENE = 1014;

    /**
     * Entry i is the numeric id for LABELS[i], for example 10 for "cat" and 900 for
     * "single-portrait"; reordering either array breaks the pairing.
     */
    public static int[]IDS = new int[]{
        1,
        10,
        11,
        20,
        21,
        22,
        30,
        31,
        32,
        40,
        41,
        42,
        43,
        44,
        45,
        46,
        47,
        50,
        51,
        52,
        60,
        61,
        62,
        63,
        64,
        900,
        901,
        902,
        903,
        904,
        905,
        906,
        907,
        908,
        909,
        910,
        911,
        912,
        913,
        914,
        915
    };

    public static String[]LABELS = new String[]{
        "face",
        "cat",
        "dog",
        "food",
        "snacks",
        "fruits",
        "plants",
        "flower",
        "succulents",
        "sandbeach",
        "snow",
        "bluesky",
        "meadow",
        "night",
        "sunriseset",
        "fireworks",
        "silhouette",
        "document",
        "imageCharts",
        "screen",
        "building",
        "indoor",
        "outdoor",
        "stage",
        "concert",
        "single-portrait",
        "landscape",
        "cloudy",
        "overcast",
        "bird",
        "moire",
        "infant",
        "Imagechart_24Color",
        "Imagechart_36Patch",
        "Imagechart_Checker",
        "Imagechart_Deadleave",
        "Imagechart_ISO15739",
        "Imagechart_SFRPlus",
        "photosphere",
        "floweral_sea",
        "screen_>70"
    };

    /**
     * Thirty-two thresholds, each 0.9 or 0.4. At every index the MEDIUM_CONFIDENCE value is lower:
     * 0.3 where this one is 0.4, and 0.75 where this one is 0.9, except at index 10 where it is
     * 0.3.
     */
    public static float[]HIGHT_CONFIDENCE = new float[]{
        0.9f,
        0.4f,
        0.4f,
        0.4f,
        0.9f,
        0.9f,
        0.4f,
        0.4f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.4f,
        0.9f,
        0.4f,
        0.4f,
        0.9f,
        0.9f,
        0.9f,
        0.9f,
        0.4f,
        0.9f,
        0.9f,
        0.9f,
        0.4f,
        0.4f,
        0.4f
    };

    public static float[]MEDIUM_CONFIDENCE = new float[]{
        0.75f,
        0.3f,
        0.3f,
        0.3f,
        0.75f,
        0.75f,
        0.3f,
        0.3f,
        0.75f,
        0.75f,
        0.3f,
        0.75f,
        0.75f,
        0.75f,
        0.75f,
        0.75f,
        0.75f,
        0.3f,
        0.75f,
        0.3f,
        0.3f,
        0.75f,
        0.75f,
        0.75f,
        0.75f,
        0.3f,
        0.75f,
        0.75f,
        0.75f,
        0.3f,
        0.3f,
        0.3f
    };

    /**
     * Indexed directly by ids below 1000, so position 0 answers id 0 and position 7 answers id 7;
     * s_mapIndex in Lite relies on these positions.
     */
    public static String[] DETECTLABELS = new String[]{
        "noscene",
        "bluesky",
        "building",
        "screen",
        "cat",
        "dog",
        "plants",
        "imageCharts"
    };

    /**
     * Position k answers region id 1001 + k, so the entries follow the MGSC_REGION_TYPE constants
     * from BIRD_SCENE at 1001 to FLOWERAL_SEA_SCENE at 1014.
     */
    public static String[] OPDETECTLABELS = new String[]{
        "bird",
        "document",
        "flower",
        "food",
        "moire",
        "single-portrait",
        "infant",
        "cat_face",
        "dog_face",
        "portrait_face",
        "infant_face",
        "tree",
        "photosphere",
        "floweral_sea",
    };

    /**
     * Picks the table by the 1000 boundary: id 5 gives "dog" from DETECTLABELS, and id 1004 gives
     * OPDETECTLABELS[3], which is "food". Ids outside 0 to 7 and 1001 to 1014 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String getDetectLabel(int id){
        if (id < 1000) {
            return DETECTLABELS[id];
        }
        return OPDETECTLABELS[id - 1001];
    }

}
