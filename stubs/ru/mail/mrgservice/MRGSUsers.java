package ru.mail.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the MRGS SDK's user slots: a local store in the app's SharedPreferences. Each slot
 * holds a user with a unique "userId"; authorizing a stored user's id makes it the current user.
 */
public class MRGSUsers
{
    private static final String SLOT = "slot.";
    private static final String CURRENT = "currentUserId";
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    public static MRGSUsers instance()
    {
        return INSTANCE;
    }

    public MRGSList getAllUsers()
    {
        TreeMap<Integer, Object> slots = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet())
        {
            if (entry.getKey().startsWith(SLOT))
            {
                slots.put(Integer.valueOf(entry.getKey().substring(SLOT.length())), entry.getValue());
            }
        }

        MRGSList users = new MRGSList();
        for (Map.Entry<Integer, Object> slot : slots.entrySet())
        {
            MRGSMap user = new MRGSMap();
            user.put("slot", slot.getKey());
            user.put("userId", slot.getValue());
            users.add(user);
        }
        return users;
    }

    public void removeAllUser()
    {
        prefs().edit().clear().apply();
    }

    public void registerNewUserInSlot(int slot)
    {
        prefs().edit().putString(SLOT + slot, UUID.randomUUID().toString()).apply();
    }

    public void authorizationUserWithId(String userId)
    {
        if (findUser(userId) != null)
        {
            prefs().edit().putString(CURRENT, userId).apply();
        }
    }

    public MRGSMap getCurrentUser()
    {
        return findUser(prefs().getString(CURRENT, null));
    }

    private MRGSMap findUser(String userId)
    {
        for (Object user : getAllUsers())
        {
            if (((MRGSMap) user).valueForKey("userId").equals(userId))
            {
                return (MRGSMap) user;
            }
        }
        return null;
    }

    private SharedPreferences prefs()
    {
        return MRGService.getAppContext().getSharedPreferences("MRGSUsers", Context.MODE_PRIVATE);
    }
}
