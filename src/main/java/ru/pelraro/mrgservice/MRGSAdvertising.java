package ru.pelraro.mrgservice;

/**
 * The advertising part's entry among the external SDK settings: MRGService lists its reader with
 * the other SDKs, so an <Advertising> element under <ExternalSDK> in MRGService.xml, or an
 * "Advertising" bundle, reaches it.
 */
final class MRGSAdvertising
{
    /**
     * A single reader: the enable and debug flags read from the settings live in this instance.
     */
    private static final MRGSExtSDK _settingsReader = new SettingsReader();

    private MRGSAdvertising()
    {
    }

    static MRGSExtSDK getSettingsReader()
    {
        return _settingsReader;
    }

    /**
     * Adverts take no parameters of their own; the base class keeps the enable and debug flags.
     */
    private static final class SettingsReader extends MRGSExtSDK
    {
        @Override
        String getSdkName()
        {
            return "Advertising";
        }

        @Override
        protected void setParam(String name, String value)
        {
            // Every name other than enable and debug lands here. It is only logged, and only when
            // debug is on.
            debug("Advertising ignores setting " + name + " = " + value);
        }
    }
}
