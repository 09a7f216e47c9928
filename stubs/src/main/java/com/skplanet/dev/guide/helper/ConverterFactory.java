// Stand-in for SK Planet's IAP sample helper converter factory (developer guide helper, not served here).
package com.skplanet.dev.guide.helper;

public class ConverterFactory {

    private static final Converter sConverter = new Converter();

    public static Converter getConverter() {
        return sConverter;
    }
}
