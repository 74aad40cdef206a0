/*
 * Exposes a search reply's templates as TemplatesBean entries, each with name, mode, type, text
 * and vars. With no setters, values are fixed once parsed.
 */
package com.dallator.cnArcher.model;

import java.util.List;

/**
 * Reply of the configuration template searches: {"data":{"templates":[{name,mode,type,text,vars}]}}.
 */
public class TemplateData {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null when the reply has no templates key, so check before iterating.
         */
        private List<TemplatesBean> templates;

        public List<TemplatesBean> getTemplates() {
            return templates;
        }

        public static class TemplatesBean {
            private String name;
            private String mode;
            private String type;
            private String text;
            /**
             * Null when a template has no vars key. The list is returned as held, not copied.
             */
            private List<String> vars;

            public String getName() {
                return name;
            }

            public String getMode() {
                return mode;
            }

            public String getType() {
                return type;
            }

            public String getText() {
                return text;
            }

            public List<String> getVars() {
                return vars;
            }
        }
    }
}
