/*
 * Unit test of SessionDescriptionMangler.requestSmallerVideoStream on a fixed offer, comparing the
 * whole mangled text line by line.
 */
package in.appear.client.webrtc;

import org.junit.Test;
import org.webrtc.SessionDescription;

import static org.junit.Assert.assertEquals;

/**
 * The offer is mangled in AIPeerConnection.readyToSendSdpOffer only on its way to the signalling
 * server, which keeps it out of sight without a room, so the line forms are checked here.
 */
public class SessionDescriptionManglerTest {
    @Test
    public void limitsVideoOnNewOrExistingFmtpLineOnly() {
        // The video section covers three cases: 100 has no fmtp line, 101 has one that already
        // sets max-fr, and 107 has one without it. The audio fmtp line must stay untouched.
        String offer = "v=0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\n"
                + "a=rtpmap:100 VP8/90000\r\n"
                + "a=rtcp-fb:100 nack\r\n"
                + "a=rtpmap:101 VP9/90000\r\n"
                + "a=fmtp:101 max-fr=30\r\n"
                + "a=rtpmap:107 H264/90000\r\n"
                + "a=fmtp:107 packetization-mode=1;profile-level-id=42e01f\r\n";
        SessionDescription mangled = new SessionDescriptionMangler(
                new SessionDescription(SessionDescription.Type.OFFER, offer)).requestSmallerVideoStream();

        assertEquals(SessionDescription.Type.OFFER, mangled.type);
        // For 100, a new fmtp line is inserted right after its rtpmap line, ahead of rtcp-fb. For
        // 101, max-fr=30 is kept and only "; max-fs=600" is appended. For 107, both limits are
        // appended.
        assertEquals("v=0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\n"
                + "a=rtpmap:100 VP8/90000\r\n"
                + "a=fmtp:100 max-fr=10; max-fs=600\r\n"
                + "a=rtcp-fb:100 nack\r\n"
                + "a=rtpmap:101 VP9/90000\r\n"
                + "a=fmtp:101 max-fr=30; max-fs=600\r\n"
                + "a=rtpmap:107 H264/90000\r\n"
                + "a=fmtp:107 packetization-mode=1;profile-level-id=42e01f; max-fr=10; max-fs=600\r\n",
                mangled.description);
    }
}
