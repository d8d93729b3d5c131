/*
 * Holds a fixed table of stock agencies, with one constant per agency and nine public final fields
 * each. Every static lookup scans values() in declaration order and returns a field of the first
 * row whose agencyId or key matches. On a miss, string lookups return "", getIdByKey returns 0,
 * and getCategory and getContributorType return 1. Id lookups and key lookups are separate paths,
 * so code that holds a key must go through getIdByKey or getPackageSuffixByKey.
 */
package com.dorrotia.stockagent2;

public enum StockAgency {
    /**
     * Each row lists, in constructor order, agencyId, category, contributorType, feeType, colour,
     * key, packageSuffix, rank and website. Ids are unique but do not follow row order, and some
     * values such as 5 and 36 are skipped. Rows are grouped by category: first 5, then 4 from
     * PHOTODUNE, then 6 and 2 mixed from PHOTOCASE. A new row needs an unused id and key, because
     * every lookup stops at the first match.
     */
    ABOUTPIXEL      (1, 5, 1, 1, "#3366cc", "Aboutpixel", "AboutPixel", 2, "http://www.aboutpixel.de"),
    BILDUNION       (4, 5, 1, 1, "#109618", "Bildunion", "Bildunion", 3, "https://www.bildunion.de"),
    ZOONAR          (7, 5, 2, 1, "#0099c6", "Zoonar", "Zoonar", 2, "https://www.zoonar.de"),
    CRESTOCK	    (10, 5, 2, 1, "#b82e2e", "Crestock", "Crestock", 2, "https://www.crestock.com"),
    ISTOCKPHOTO	    (13, 5, 1, 1, "#22aa99", "IStock", "IStockPhoto", 2, "https://secure.istockphoto.com"),
    STOCKFRESH      (14, 5, 1, 1, "#aaaa11", "Stockfresh", "Stockfresh", 2, "http://www.stockfresh.com"),
    VEER            (17, 5, 1, 1, "#8b0707", "Veer", "Veer", 3, "http://contributor.veer.com"),
    PHOTAKI	        (23, 5, 1, 1, "#16d620", "Photaki", "Photaki", 2, "http://www.photaki.com"),
    GRAPHICLEFTOVERS(24, 5, 1, 1, "#b91383", "GLStock", "Graphicleftovers", 2, "https://glstock.com"),
    CUTCASTER       (26, 5, 1, 1, "#9c5935", "Cutcaster", "Cutcaster", 3, "https://cutcaster.com"),
    KOZZI           (28, 5, 1, 1, "#83A4B5", "Kozzi", "Kozzi", 3, "http://www.kozzi.com"),
    FEATUREPICS     (33, 5, 2, 1, "#9ABCDE", "FeaturePics", "Featurepics", 3, "https://www.featurepics.com"),
    PHOTOSPIN       (39, 5, 1, 1, "#CCCC33", "Photospin", "Photospin", 2, "http://www.photospin.com"),
    STOCKPHOTOMEDIA (41, 5, 1, 1, "#FF33FF", "Stockphotomedia", "Stockphotomedia", 2, "http://www.stockphotomedia.com"),
    FOAP            (45, 5, 1, 1, "#1299DD", "Foap", "Foap", 2, "http://foap.com"),
    CATOOH          (46, 5, 1, 1, "#8817C0", "Catooh", "Catooh", 3, "http://www.catooh.com"),
    LUCKSTOCK 		(49, 5, 1, 1, "#3317AA", "Luckstock", "Luckstock", 3, "http://luckstock.com"),
    BEATORCHARD 	(50, 5, 1, 1, "#AA1733", "BeatOrchard", "Beatorchard", 2, "https://www.beatorchard.com"),
    CANVA 			(51, 5, 1, 1, "#BC9AAA", "Canva", "Canva", 3, "https://www.canva.com"),
    PICSASTOCK      (52, 5, 1, 1, "#11953A", "Picsastock", "Picsastock", 3, "https://www.picsastock.com"),
    SOLIDSTOCKART   (55, 5, 1, 1, "#BBDD11", "Solidstockart", "Solidstockart", 3, "https://www.solidstockart.com"),
    LIGHTSTOCK      (58, 5, 1, 1, "#77DDEE", "Lightstock", "Lightstock", 3, "http://www.lightstock.com"),
    SMUGMUG         (61, 5, 1, 1, "#84139F", "Smugmug", "Smugmug", 3, "http://www.smugmug.com"),
    SPREADSHIRT     (64, 5, 1, 1, "#FCA938", "Spreadshirt Europe", "Spreadshirt", 2, "http://www.spreadshirt.net"),
    SHIRTCITY       (65, 5, 1, 3, "#FC38A9", "Shirtcity", "Shirtcity", 3, "http://www.shirtcity.com"),
    FREEDIGITALPHOTOS(68, 5, 1, 1, "#11953A", "Freedigitalphotos", "Freedigitalphotos", 3, "https://www.freedigitalphotos.net"),
    ONEPIXEL        (74, 5, 1, 1, "#11953A", "OnePixel", "Onepixel", 3, "https://www.onepixel.com"),
    PHOTODUNE       (19, 4, 2, 1, "#329262", "Photodune", "Photodune", 4, "http://www.photodune.net"),
    PHOTOKORE       (32, 4, 1, 1, "#11DDDD", "Photokore", "Photokore", 3, "http://www.photokore.com"),
    CLIPCANVAS      (38, 4, 1, 1, "#AACC33", "Clipcanvas", "Clipcanvas", 3, "http://www.clipcanvas.com"),
    REVOSTOCK       (47, 4, 1, 1, "#C017C0", "RevoStock", "Revostock", 3, "http://www.revostock.com"),
    MOTIONELEMENTS  (48, 4, 1, 1, "#FF1788", "MotionElements", "Motionelements", 3, "http://www.motionelements.com"),
    PIXIESET        (70, 4, 1, 1, "#EE75EE", "Pixieset", "Pixieset", 3, "https://www.pixieset.com"),
    PHOTOCASE       (2, 6, 2, 1, "#dc3912", "Photocase", "Photocase", 2, "https://www.photocase.com"),
    SHOTSHOP	    (3, 2, 1, 1, "#ff9900", "Shotshop", "Shotshop", 3, "https://photographer.shotshop.com"),
    PITOPIA 	    (6, 6, 1, 1, "#990099", "Pitopia", "Pitopia", 2, "https://www.pitopia.de"),
    SHUTTERSTOCK    (8, 6, 2, 1, "#dd4477", "Shutterstock", "Shutterstock", 3, "https://www.shutterstock.com"),
    ALAMY           (9, 2, 2, 1, "#66aa00", "Alamy", "Alamy", 3, "http://www.alamy.com"),
    DREAMSTIME      (11, 2, 2, 1, "#316395", "Dreamstime", "Dreamstime", 2, "http://www.dreamstime.com"),
    FOTOLIA		    (12, 6, 2, 3, "#994499", "Fotolia", "Fotolia", 2, "http://de.fotolia.com"),
    MOSTPHOTOS	    (15, 2, 2, 1, "#6633cc", "Mostphotos", "Mostphotos", 3, "https://www.mostphotos.com/"),
    /**
     * The key "123RF" differs from the suffix "rf123". Key lookups need the display form, while
     * class names are built from the suffix.
     */
    RF123		    (16, 2, 2, 1, "#e67300", "123RF", "rf123", 2, "http://www.123rf.com/"),
    DEPOSITPHOTOS   (18, 2, 2, 1, "#651067", "Depositphotos", "Depositphotos", 2, "http://depositphotos.com"),
    BIGSTOCK        (20, 6, 2, 1, "#5574a6", "Bigstock", "Bigstock", 3, "https://www.bigstockphoto.com"),
    CANSTOCK        (21, 6, 2, 1, "#3b3eac", "Canstock", "Canstock", 2, "https://www.canstockphoto.com"),
    POND5           (22, 6, 2, 1, "#b77322", "Pond5", "Pond5", 2, "https://www.pond5.com"),
    YAYIMAGES       (25, 6, 2, 1, "#f4359e", "Yayimages", "Yayimages", 3, "https://www.yayimages.com"),
    COLOURBOX       (27, 6, 2, 1, "#1188cc", "Colourbox", "Colourbox", 3, "http://www.colourbox.com"),
    WHITELIFE       (29, 2, 1, 1, "#CCDD00", "Whitelife", "Whitelife", 3, "http://www.whitelife.com"),
    AUDIOMICRO      (30, 6, 1, 1, "#AA33DD", "Audiomicro", "Audiomicro", 2, "http://www.audiomicro.com"),
    CLIPDEALER      (31, 6, 1, 1, "#DDAA99", "Clipdealer", "Clipdealer", 2, "http://www.clipdealer.com"),
    PIXTA           (34, 6, 2, 1, "#DE9ABC", "Pixta", "Pixta", 3, "http://www.pixtastock.com"),
    PANTHERMEDIA    (35, 6, 1, 1, "#9AD9BC", "Panthermedia", "Panthermedia", 2, "https://contributor.panthermedia.net"),
    PX500           (37, 6, 2, 1, "#33CCAA", "500px", "px500", 2, "https://500px.com"),
    VECTORSTOCK     (40, 6, 1, 1, "#1199FF", "Vectorstock", "Vectorstock", 3, "https://www.vectorstock.com"),
    FINEARTAMERICA  (42, 6, 1, 1, "#3333FF", "Fineartamerica", "Fineartamerica", 3, "http://fineartamerica.com"),
    ZAZZLE          (43, 6, 2, 1, "#33FF33", "Zazzle", "Zazzle", 3, "http://www.zazzle.com"),
    FINEARTPRINT    (44, 6, 1, 1, "#FF3333", "Fineartprint", "Fineartprint", 3, "http://www.fineartprint.de"),
    INDIVSTOCK      (53, 6, 1, 1, "#F89328", "Indivstock", "Indivstock", 2, "https://indivstock.com"),
    VIDEOBLOCKS     (54, 6, 2, 1, "#88BB11", "Storyblocks", "Videoblocks", 3, "http://videoblocks.com"),
    PICFAIR         (56, 6, 1, 1, "#CCDD99", "Picfair", "Picfair", 3, "https://www.picfair.com"),
    SWOOZO          (57, 2, 1, 1, "#CC0099", "Swoozo", "Swoozo", 2, "http://www.swoozo.com"),
    CREATIVEMARKET  (59, 6, 2, 1, "#590745", "Creative Market", "Creativemarket", 2, "http://www.creativemarket.com"),
    SNAPWIRE        (60, 6, 2, 1, "#C017C0", "Snapwire", "Snapwire", 3, "http://www.snapwi.re"),
    DEVIANTART      (62, 6, 2, 1, "#22AACF", "Deviantart", "Deviantart", 2, "http://www.deviantart.com"),
    REDBUBBLE       (63, 6, 2, 1, "#A938FC", "Redbubble", "Redbubble", 2, "http://www.redbubble.com"),
    EYEEM           (66, 6, 2, 1, "#FCAACC", "EyeEm", "Eyeem", 3, "http://www.eyeem.com"),
    CAFEPRESS       (67, 6, 2, 1, "#247ACA", "Cafepress", "Cafepress", 3, "https://www.cafepress.com"),
    ADOBESTOCK      (69, 6, 2, 1, "#3575EE", "Adobe Stock", "Adobestock", 3, "https://contributor.stock.adobe.com"),
    GETTY           (71, 6, 1, 1, "#EE75AA", "Getty ESP", "Getty", 2, "https://esp.gettyimages.com"),
    LIFEOGRAPHIES   (72, 6, 1, 1, "#EE75EE", "Lifeographies", "Lifeographies", 2, "https://www.lifeographies.com"),
    FREEPIK         (73, 6, 2, 1, "#CC0599", "Freepik", "Freepik", 2, "https://www.freepik.com"),
    CRUSHPIXEL      (75, 6, 2, 1, "#95113A", "CrushPixel", "Crushpixel", 2, "https://www.crushpixel.com"),
    DISPLATE        (76, 6, 2, 1, "#3A9511", "Displate", "Displate", 2, "https://displate.com"),
    PNGTREE         (77, 6, 2, 1, "#851AD9", "Pngtree", "Pngtree", 3, "https://pngtree.com"),
    SOCIETY6        (78, 6, 2, 1, "#051D6D", "Society6", "Society6", 3, "https://society6.com"),
    INGRAM          (79, 6, 1, 1, "#856D2D", "Ingram", "Ingram", 3, "https://www.ingramportal.com"),
    WIRESTOCK       (80, 6, 2, 1, "#156D1D", "Wirestock", "Wirestock", 3, "https://www.wirestock.io");


    public final int agencyId;
    /**
     * Rows use 2, 4, 5 or 6. No row uses 1, which is what getCategory returns for an unknown id,
     * so 1 marks a miss there.
     */
    public final int category;
    /**
     * Rows use 1 or 2. The fallback of 1 in getContributorType equals a real value, so a miss
     * cannot be told apart from it.
     */
    public final int contributorType;
    /**
     * Every row has 1 except SHIRTCITY and FOTOLIA, which have 3. No static lookup reads this
     * field, so callers take it from a constant directly.
     */
    public final int feeType;
    /**
     * Holds a hex colour string with a leading '#' in mixed case. Colours are not unique:
     * "#11953A" is shared by three rows, and "#C017C0" and "#EE75EE" by two each.
     */
    public final String colour;
    /**
     * Holds the display name that getIdByKey and getPackageSuffixByKey match exactly and
     * case-sensitively. It may contain spaces, as in "Adobe Stock" or "Spreadshirt Europe".
     */
    public final String key;
    /**
     * Forms the last segment of the class name built by getAgencyClassName, and may differ in
     * spelling and case from key.
     */
    public final String packageSuffix;
    /**
     * Ranges from 2 to 4, and only PHOTODUNE has 4. No static lookup reads it.
     */
    public final int rank;
    public final String website;

    /**
     * The parameters match the row columns one to one. Swapping two int or two String arguments in
     * a row would still compile but put values in the wrong fields.
     */
    StockAgency(int agencyId, int category, int contributorType, int feeType, String colour, String key, String packageSuffix, int rank, String website) {
        this.agencyId = agencyId;
        this.category = category;
        this.contributorType = contributorType;
        this.feeType = feeType;
        this.colour = colour;
        this.key = key;
        this.packageSuffix = packageSuffix;
        this.rank = rank;
        this.website = website;
    }

    /**
     * Returns the website of the row whose agencyId equals aId, or "" when no row matches. For
     * example, aId 5 gives "".
     */
    public static String getWebsite(int aId) {
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return a.website;
            }
        }
        return "";
    }

    /**
     * Uses the same scan as getWebsite. For example, 16 returns "rf123", and an unknown id returns
     * "".
     */
    public static String getPackageSuffix(int aId) {
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return a.packageSuffix;
            }
        }
        return "";
    }

    /**
     * Matches against key, not packageSuffix. So "123RF" returns "rf123", while "rf123" matches no
     * key and returns "".
     */
    public static String getPackageSuffixByKey(String key) {
        for (StockAgency a: StockAgency.values()) {
            if (a.key.contentEquals(key)) return a.packageSuffix;
        }
        return "";
    }

    /**
     * Returns "" on a miss, so callers that expect a '#' colour string must handle the empty
     * result.
     */
    public static String getColour(int aId) {
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return a.colour;
            }
        }
        return "";
    }
    
    // Fully qualified name of the agency's implementation class
    public static String getAgencyClassName(int aId) {
        // The package prefix is joined directly to packageSuffix. For id 16 this gives
        // "com.dorrotia.stockagent2.agencies.rf123". Renaming a packageSuffix therefore changes
        // which class name is produced. An unknown id returns "", not the bare prefix.
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return "com.dorrotia.stockagent2.agencies." + a.packageSuffix;
            }
        }
        return "";
    }

    /**
     * Returns 0 on a miss. No row has id 0, so 0 always means the key was not found. For example,
     * "Spreadshirt Europe" gives 64, but "Spreadshirt" gives 0 because the key includes " Europe".
     */
    public static int getIdByKey(String key) {
        for (StockAgency a: StockAgency.values()) {
            if (a.key.contentEquals(key)) return a.agencyId;
        }
        return 0;
    }

    /**
     * Is the inverse of getIdByKey. Ids and keys are each unique, so getKey(getIdByKey(k)) returns
     * k for any listed key, and getKey(0) returns "".
     */
    public static String getKey(int aId) {
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return a.key;
            }
        }
        return "";
    }

    /**
     * Returns 1 for an unknown id, a category no row uses. For example, getCategory(36) gives 1,
     * while getCategory(19) gives 4.
     */
    public static int getCategory(int aId) {
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return a.category;
            }
        }
        return 1;
    }

    /**
     * Returns 1 for an unknown id. Most rows also have contributorType 1, so callers that need to
     * detect an unknown id should check getKey for "" first.
     */
    public static int getContributorType(int aId) {
        for (StockAgency a: StockAgency.values()) {
            if (a.agencyId == aId) {
                return a.contributorType;
            }
        }
        return 1;
    }
}
