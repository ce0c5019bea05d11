/*
 * Tests both ways of getting an ApnInfo. ApnInfoBuilder turns enum settings into the strings
 * ApnInfo returns, and ApnInfo.fromBundle reads the same values from keyed Bundle entries. The
 * first test checks that repeated setType calls add up to a comma-separated list, that IPv4_V6
 * becomes "IPV4V6", that the roaming protocol keeps "IP", and that MVNO type and data are set. The
 * second test checks the defaults: no type gives "default", MvnoType.NONE clears both MVNO fields
 * to "", and missing or empty bundle strings read "NULL", while a missing id reads -1 and a
 * missing auth type reads NONE.
 */
package com.calmefen.api.network.apn;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.calmefen.api.network.apn.ApnInfoBuilder.ApnType;
import com.calmefen.api.network.apn.ApnInfoBuilder.AuthType;
import com.calmefen.api.network.apn.ApnInfoBuilder.MvnoType;
import com.calmefen.api.network.apn.ApnInfoBuilder.Protocol;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApnInfoTest {

    @Test
    public void buildsAnApnAndReadsOneFromABundle() {
        ApnInfo built = new ApnInfoBuilder().setName("Terminal data").setApn("pos.example").setMcc("214").setMnc("07")
                .setAuthType(AuthType.PAP).setType(ApnType.DEFAULT).setType(ApnType.SUPL)
                .setProtocol(Protocol.IPv4_V6).setMvno(MvnoType.SPN, "Operator").build();

        assertEquals("pos.example", built.getApn());
        assertEquals("07", built.getMnc());
        assertEquals(AuthType.PAP.getValue(), built.getAuthType());
        // Compared as sets, so the test does not depend on the order in which the two types are
        // joined.
        assertEquals(Set.of("default", "supl"), Set.of(built.getType().split(",")));
        assertEquals("IPV4V6", built.getProtocol());
        // The roaming protocol was never set, so it stays "IP" even though the protocol is
        // dual-stack.
        assertEquals("IP", built.getRoamingProtocol());
        assertEquals("spn", built.getMvnoType());
        assertEquals("Operator", built.getMvnoMatchData());

        Bundle bundle = new Bundle();
        bundle.putInt(ApnInfo.KEY_ID, 3);
        bundle.putString(ApnInfo.KEY_APN, "pos.example");
        // The auth type is stored as its int value, and fromBundle hands that int back unchanged.
        bundle.putInt(ApnInfo.KEY_AUTH_TYPE, 2);
        bundle.putString(ApnInfo.KEY_TYPE, "default,supl");
        ApnInfo read = ApnInfo.fromBundle(bundle);

        assertEquals(3, read.getId());
        assertEquals("pos.example", read.getApn());
        assertEquals(2, read.getAuthType());
        assertEquals("default,supl", read.getType());
    }

    @Test
    public void noTypeMeansDefaultMvnoNoneDropsItsDataAndMissingStringsReadNull() {
        ApnInfo built = new ApnInfoBuilder().setApn("pos.example").setMvno(MvnoType.NONE, "Operator").build();
        assertEquals("default", built.getType());
        assertEquals("", built.getMvnoType());
        assertEquals("", built.getMvnoMatchData());

        Bundle bundle = new Bundle();
        // An empty user string reads back as "NULL", just like the proxy, which is not in the
        // bundle at all.
        bundle.putString(ApnInfo.KEY_USER, "");
        ApnInfo read = ApnInfo.fromBundle(bundle);
        assertEquals("NULL", read.getUser());
        assertEquals("NULL", read.getProxy());
        assertEquals(-1, read.getId());
        assertEquals(AuthType.NONE.getValue(), read.getAuthType());
    }
}
