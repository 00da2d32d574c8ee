/*
 * Abstract hook for MAC handling of packed SOP bytes. The static factory reads the implementing
 * class name from pack_property/parserLib in the config and builds it through reflection.
 */
package com.solvetec.gcl.content.csop;

import com.solvetec.platform.Config;

import org.dom4j.Node;

public abstract class BasicSopParser {

    public final static String PARSER_LIB = "parserLib";

    public abstract void processMac(Config cfg, byte[] data, String msgSecId);

    public static BasicSopParser getSOPPackageParserInstance(Config cfg) throws InstantiationException, IllegalAccessException, ClassNotFoundException {

        Node parserLibNode = cfg.getnode("pack_property").selectSingleNode(PARSER_LIB);

        // A missing or empty parserLib fails with a RuntimeException before any class loading is
        // tried.
        if(parserLibNode== null || "".equals(parserLibNode.getText())){
            throw new RuntimeException(String.format("ClassPath not set[%s] in xml ! Please set the [%s] for executing the method!", PARSER_LIB, PARSER_LIB));
        }

        // A new instance is made on every call. The named class must extend BasicSopParser and
        // have an accessible no-arg constructor, or this throws.
        BasicSopParser parser = (BasicSopParser) Class.forName(parserLibNode.getText()).newInstance();

        return parser;
    }
}
