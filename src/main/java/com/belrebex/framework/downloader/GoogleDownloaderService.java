package com.belrebex.framework.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's licensing settings: the salt for the licence cache and the game's own public key,
 * read from licensing.properties beside this class. The key ships empty; the game sets its own.
 */
public abstract class GoogleDownloaderService
{
    private static final byte[] SALT = {
        17, -42, 93, 8, -120, 64, 3, -77, 51, 29, -5, 110, -61, 38, 72, -99, 14, 87, -30, 45 };

    public byte[] getSalt()
    {
        return SALT;
    }

    public String getPublicKey()
    {
        Properties settings = new Properties();
        try ( InputStream in = GoogleDownloaderService.class.getResourceAsStream( "licensing.properties" ) )
        {
            settings.load( in );
        }
        catch ( IOException e )
        {
            return "";
        }
        return settings.getProperty( "publicKey", "" );
    }
}
