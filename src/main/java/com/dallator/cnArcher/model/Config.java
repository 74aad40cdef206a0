/*
 * Holds a named configuration: description, newSv, a template ConfigBean, a list of loc strings
 * and two public flags that default to true. Its toString builds a one-line summary and appends
 * the bean's own text when the bean is set. ConfigBean.toString renders either a "not applied"
 * message or the applied template name followed by its variable values.
 */
package com.dallator.cnArcher.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Config {

    private String name;
    private String desc;
    private String newSv;
    private ConfigBean config;
    private List<String> loc;

    /**
     * Both flags are public and start true, so they read true until something changes them.
     */
    public boolean cnArcher = true;

    public boolean isApproved = true;

    public ConfigBean getConfig() {
        return config;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public String getNewSv() {
        return newSv;
    }

    public void setNewSv(String newSv) {
        this.newSv = newSv;
    }

    public static class ConfigBean {

        private String tName;
        private Map<String, String> vars;

        public String getTName() {
            return tName;
        }

        public void setTName(String tName) {
            this.tName = tName;
        }

        public Map<String, String> getVars() {
            return vars;
        }

        public void setVars(Map<String, String> vars) {
            this.vars = vars;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // tName must be non-null. A name that already starts with "Template not applied : " is
            // printed as it is, with no variables.
            if (tName.startsWith("Template not applied : ")) {
                builder.append(tName);
            } else {
                builder.append("Applied template : " + tName);
                if (vars != null) {
                    Iterator<String> iterator = vars.keySet().iterator();
                    String key;
                    if (iterator.hasNext()) {
                        builder.append("\nVariable values");
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            builder.append("\n" + key + " - " + vars.get(key));
                        }
                    }
                }
            }
            return builder.toString();
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getLoc() {
        return loc;
    }

    public void setLoc(List<String> loc) {
        this.loc = loc;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Name :: " + name);
        builder.append(", Desc :: " + desc);
        builder.append(", isApproved :: " + isApproved);
        builder.append(", New Software :: " + newSv);
        builder.append(", cnArcher :: " + cnArcher);
        // The bean text can span several lines, so the summary is one line only when config is
        // null.
        if (config != null) {
            builder.append(", Config Bean :: " + config.toString());
        }

        return builder.toString();
    }
}
