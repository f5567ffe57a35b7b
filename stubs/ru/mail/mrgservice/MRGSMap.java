package ru.mail.mrgservice;

import java.util.HashMap;

/** Stand-in for the MRGS SDK's map type. */
public class MRGSMap extends HashMap<Object, Object>
{
    public Object valueForKey(String key)
    {
        return get(key);
    }
}
