package ru.mail.mrgservice;

import java.util.ArrayList;

/** Stand-in for the MRGS SDK's list type. */
public class MRGSList extends ArrayList<Object>
{
}
