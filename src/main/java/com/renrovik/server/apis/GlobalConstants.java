/*
 * Holds shared string constants: versioned identifiers named for XSLT stylesheets, a primary
 * stylesheet name, and an alias reserved for default help widgets.
 */
package com.renrovik.server.apis;

public class GlobalConstants {
    public static final String surveyXsltVersion = "survey-2.7.2";
    public static final String primaryXsltVersion = "primary-2.7.3";
    public static final String locXsltVersion = "locform-2.7.2";
    public static final String primaryXslt = "solutions_report";

    public static final String richMediaXsltVersion = "rmform-2.7.2";
    
    //Alias for default Help Server widgets
    public static final String reservedAliasforHelp = "teamchat-help-alias";
}
