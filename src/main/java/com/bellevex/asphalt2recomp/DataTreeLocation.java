package com.bellevex.asphalt2recomp;

/** Checks whether a document tree points at the game data folder. */
final class DataTreeLocation {
    private DataTreeLocation() {}

    /**
     * Accepts only the primary external volume's asphalt2recomp folder or its data subfolder.
     */
    static boolean accepts(String authority, String documentId) {
        return "com.android.externalstorage.documents".equals(authority)
                && ("primary:asphalt2recomp".equals(documentId)
                        || "primary:asphalt2recomp/data".equals(documentId));
    }
}
