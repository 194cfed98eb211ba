/*
 * Turns the extras set by FreeVPN into a running VPN. onStartCommand builds the tun interface from
 * tun_config. A Tunnel thread then connects to one server chosen by weight and relays packets both
 * ways, encrypted with the given AES key and IV. The tunnel field holds the current tunnel, and
 * each start command and onDestroy close the previous one first. A setup failure stops the service
 * without asking for a restart.
 */
package com.VelsaTo.FREEProxy;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.VelsaTo.FREEProxy.crypto.AesCipher;
import com.VelsaTo.FREEProxy.crypto.Crypter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

public class FreeVpnService extends VpnService {
    private static final String TAG = "FreeVpnService";
    private static final Random random = new Random();
    private Tunnel tunnel;

    // picks a server at random, weighted by probs; a prob of 0 is never picked
    static int pickServer(int[] probs, Random random) {
        int total = 0;
        for (int prob : probs) {
            total += prob;
        }
        // The sum must be positive, since nextInt throws on a bound of zero. With probs {0,3,0,1}
        // the total is 4. For r of 0, 1 or 2, r >= 0 steps past the zero at index 0 and the walk
        // stops at 1. For r of 3, 3 is subtracted at index 1, index 2 is stepped past, and the
        // walk stops at 3.
        int r = random.nextInt(total);
        int i = 0;
        while (r >= probs[i]) {
            r -= probs[i++];
        }
        return i;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopTunnel();
        ParcelFileDescriptor tun = null;
        try {
            Builder builder = new Builder();
            for (String item : intent.getStringExtra("tun_config").split(" ")) {
                String[] fields = item.split(",");
                if (fields[0].equals("m")) {
                    builder.setMtu(Integer.parseInt(fields[1]));
                } else if (fields[0].equals("a")) {
                    builder.addAddress(InetAddress.getByName(fields[1]), Integer.parseInt(fields[2]));
                } else if (fields[0].equals("r")) {
                    builder.addRoute(InetAddress.getByName(fields[1]), Integer.parseInt(fields[2]));
                } else if (fields[0].equals("d")) {
                    builder.addDnsServer(InetAddress.getByName(fields[1]));
                }
            }
            tun = builder.establish();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // tun is still null when parsing throws, for example on a bad number or on the null intent
        // of a sticky restart, or when establish gives nothing.
        if (tun == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        tunnel = new Tunnel(tun, intent);
        new Thread(tunnel).start();
        // START_STICKY asks the system to restart the service if it is killed while the tunnel
        // runs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
    }

    private void stopTunnel() {
        if (tunnel != null) {
            // Closing the socket makes the tunnel's blocked socket calls fail, so its threads end.
            tunnel.close();
            tunnel = null;
        }
    }

    // relays packets between the tun and the chosen server, each one encrypted in a frame
    // of a 2-byte big-endian length and the ciphertext
    private class Tunnel implements Runnable {
        private final ParcelFileDescriptor tun;
        private final Intent intent;
        private final Socket socket = new Socket();

        Tunnel(ParcelFileDescriptor tun, Intent intent) {
            this.tun = tun;
            this.intent = intent;
        }

        public void run() {
            try {
                int i = pickServer(intent.getIntArrayExtra("probs"), random);
                // protect keeps this socket's own traffic out of the VPN. Without it, packets to
                // the server would be routed back into the tun.
                protect(socket);
                socket.connect(new InetSocketAddress(intent.getStringArrayExtra("addresses")[i],
                        intent.getIntArrayExtra("ports")[i]));
                final Crypter crypter = new AesCipher(intent.getStringExtra("aes_key"),
                        intent.getStringExtra("aes_iv"));
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final FileOutputStream tunOut = new FileOutputStream(tun.getFileDescriptor());
                // This second thread carries server-to-tun traffic while run carries tun-to-server
                // traffic. Whichever fails first calls close, which ends the other.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (true) {
                                // Each frame is read exactly: an unsigned 16-bit length, then that
                                // many bytes.
                                byte[] frame = new byte[in.readUnsignedShort()];
                                in.readFully(frame);
                                tunOut.write(crypter.decrypt(ByteBuffer.wrap(frame), frame.length).array());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        close();
                    }
                }).start();
                FileInputStream tunIn = new FileInputStream(tun.getFileDescriptor());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                byte[] packet = new byte[32767];
                while (true) {
                    int length = tunIn.read(packet);
                    if (length <= 0) {
                        Thread.sleep(10); // nothing to send yet
                        continue;
                    }
                    byte[] frame = crypter.encrypt(ByteBuffer.wrap(packet), length).array();
                    // writeShort keeps the low 16 bits and the reader takes them unsigned, so
                    // frames up to 65535 bytes keep their length.
                    out.writeShort(frame.length);
                    out.write(frame);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            close();
        }

        void close() {
            try {
                socket.close();
                tun.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
