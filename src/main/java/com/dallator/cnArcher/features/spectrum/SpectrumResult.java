/*
 * Simple XML root for the Spectrum_Analyzer document; strict=false skips unknown content, and the
 * Freq children are collected inline into list.
 */
package com.dallator.cnArcher.features.spectrum;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Spectrum_Analyzer", strict = false)
public class SpectrumResult {
    @ElementList(inline=true, required=false)

    private List<Freq> list;

    public List<Freq> getList() { return list; }
}
