/*
 * Authorizes the first stored MRGS user, creating one in slot 1 when no user exists yet.
 */
package com.my.evolution2.nativelibrary;

import ru.mail.mrgservice.MRGSList;
import ru.mail.mrgservice.MRGSLog;
import ru.mail.mrgservice.MRGSMap;
import ru.mail.mrgservice.MRGSUsers;

public class Evolution2Helper
{
    public static void LoginUser()
    {
        MRGSList users = MRGSUsers.instance().getAllUsers();

        if(users.size() < 1)
        {
            // Clears user records, registers slot 1 and re-reads the list; if the list is still
            // empty, login is skipped.
            MRGSUsers.instance().removeAllUser();
            MRGSUsers.instance().registerNewUserInSlot(1);

            users = MRGSUsers.instance().getAllUsers();

            if(users.size() <= 0)
                return;
        }

        // Each list entry is treated as an MRGSMap; a missing userId leaves no user authorized.
        Object obj = ((MRGSMap)users.get(0)).valueForKey("userId");

        if(obj != null)
        {
            MRGSUsers.instance().authorizationUserWithId(obj.toString());

            MRGSLog.vp("currentUser = " + MRGSUsers.instance().getCurrentUser());
        }
    }
}
