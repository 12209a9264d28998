/*
 * Holds integer identifiers for attribute resources as named constants; the class is abstract and
 * has nothing but static fields, so it is only used through its members. Java treats these fields
 * as constant variables, so code using them embeds the values, and changing one means rebuilding
 * every class that reads it.
 */
package app.resource;

public abstract class AttrIds {

    public static final int alpha = 2130968620;
    public static final int drawerLayoutStyle = 2130968953;
    public static final int elevation = 2130968962;
    public static final int font = 2130969057;
    public static final int fontProviderAuthority = 2130969059;
    public static final int fontProviderCerts = 2130969060;
    public static final int fontProviderFetchStrategy = 2130969061;
    public static final int fontProviderFetchTimeout = 2130969062;
    public static final int fontProviderPackage = 2130969063;
    public static final int fontProviderQuery = 2130969064;
    public static final int fontStyle = 2130969066;
    public static final int fontVariationSettings = 2130969067;
    public static final int fontWeight = 2130969068;
    public static final int ttcIndex = 2130969709;

}
