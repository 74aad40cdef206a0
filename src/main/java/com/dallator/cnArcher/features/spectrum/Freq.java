/*
 * Simple XML binding for one Freq element of the spectrum XML; its four attributes stay as text
 * and SpectrumAnalysisHelper parses them into numbers.
 */
package com.dallator.cnArcher.features.spectrum;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Freq")
public class Freq {
    @Attribute
    public String avg;
    @Attribute
    public String f;
    @Attribute
    public String instant;
    @Attribute
    public String max;


    public String getAvg () { return avg; }

    public String getF () { return  f; }

    public String getInstant () { return instant; }

    public String getMax () { return  max; }
}
