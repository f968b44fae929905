package folia.chronantivpn.hu;

public class FoliaCheck {

    /**
     * @return true if the server runs Folia
     */
    public static boolean checkFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
}
