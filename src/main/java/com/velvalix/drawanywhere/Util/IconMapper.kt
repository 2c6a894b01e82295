package com.velvalix.drawanywhere.Util

import e0.a_2
import e0.e_2
import e0.h_2
import e0.i_2
import e0.j_2
import e0.k_2
import e0.l_2
import z0.d_2

/**
 * Icon Mapper
 * 
 * Maps icon name strings to vector icons.
 */
object IconMapper {
    
    /**
     * Get the icon for an icon name; unknown names fall back to the info icon
     */
    fun iconFor(iconName: String?): d_2 {
        // lowercase() uses the root locale, so matching is case-insensitive and
        // locale-independent; null falls through to the default. Synonyms such as "delete" and
        // "remove" or "pencil" and "edit" share one call.
        return when (iconName?.lowercase()) {
            "delete" -> i_2.a(c0.b_2.a.a())
            "account" -> e0.q_2.a(c0.b_2.a.a())
            "pencil" -> j_2.a(c0.b_2.a.a())
            "person" -> e0.q_2.a(c0.b_2.a.a())
            "remove" -> i_2.a(c0.b_2.a.a())
            "search" -> e0.w_2.a(c0.b_2.a.a())
            "add" -> a_2.a(c0.b_2.a.a())
            "call" -> e0.r_2.a(c0.b_2.a.a())
            "done" -> e_2.a(c0.b_2.a.a())
            "edit" -> j_2.a(c0.b_2.a.a())
            "home" -> l_2.a(c0.b_2.a.a())
            "info" -> e0.m_2.a(c0.b_2.a.a())
            "lock" -> e0.n_2.a(c0.b_2.a.a())
            "mail" -> k_2.a(c0.b_2.a.a())
            "menu" -> e0.o_2.a(c0.b_2.a.a())
            "play" -> e0.s_2.a(c0.b_2.a.a())
            "plus" -> a_2.a(c0.b_2.a.a())
            "star" -> e0.z_2.a(c0.b_2.a.a())
            "build" -> e0.c_2.a(c0.b_2.a.a())
            "check" -> e_2.a(c0.b_2.a.a())
            "clear" -> h_2.a(c0.b_2.a.a())
            "close" -> h_2.a(c0.b_2.a.a())
            "email" -> k_2.a(c0.b_2.a.a())
            "phone" -> e0.r_2.a(c0.b_2.a.a())
            "share" -> e0.y_2.a(c0.b_2.a.a())
            "tools" -> e0.c_2.a(c0.b_2.a.a())
            "favorite" -> e0.z_2.a(c0.b_2.a.a())
            "notifications" -> e0.p_2.a(c0.b_2.a.a())
            "settings" -> e0.c_2.a(c0.b_2.a.a())
            
            // Default fallback
            else -> e0.m_2.a(c0.b_2.a.a())
        }
    }
}
