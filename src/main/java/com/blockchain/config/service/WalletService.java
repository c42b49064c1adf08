/*
 * Looks for a CoinWallet.exe beside the application's home directory on Windows and lets the UI
 * open it with the desktop's default handler. The search runs once after construction. On any
 * other OS, or if neither location holds a file, wallet stays null and hasWallet returns false.
 */
package com.blockchain.config.service;

import com.blockchain.App;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.boot.system.ApplicationHome;
import org.springframework.stereotype.Service;

@Service
public class WalletService {

    /**
     * Read once at class load and lowercased, so the "win" check below is a case-insensitive
     * substring match.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    private File wallet;

    @PostConstruct
    private void findWallet() {
        try {
            if (OS.contains("win")) {
                ApplicationHome home = new ApplicationHome(App.class);
                File dir = home.getDir();
                File f1 = new File(dir.getAbsolutePath() + File.separator + "CoinWallet.exe");
                File f2 = new File(dir.getAbsolutePath() + File.separator + "wallet" + File.separator + "CoinWallet.exe");
                // A file directly in the home directory takes precedence over one in its wallet
                // subdirectory.
                if (f1.isFile()) {
                    wallet = f1;
                } else if (f2.isFile()) {
                    wallet = f2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasWallet() {
        return wallet != null;
    }

    /**
     * Returns false both when no wallet was found and when opening it throws IOException;
     * MainController ignores the result.
     */
    public boolean startWallet() {
        if (wallet != null) {
            try {
                Desktop.getDesktop().open(wallet);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }
}
