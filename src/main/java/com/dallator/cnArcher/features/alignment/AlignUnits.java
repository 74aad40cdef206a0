/*
 * Plain mutable holder for one alignment reading, passed to AlignmentCallback.onAlignUpdate.
 */
package com.dallator.cnArcher.features.alignment;

public class AlignUnits {
    public float ssr;
    public float currentDbm;
    public float bestDbm;
    public float radioDbmVertical;
    public float radioDbmHorizontal;
    public String snrV;
    public String snrH;
}
