/*
 * Holds menu and child view resource ids as public static int fields, read by name from other
 * code. The fields are not final, so any code can reassign them. Because they are not compile-time
 * constants, they cannot be used as switch case labels.
 */
package app.res;

public abstract class ResIds {
    /**
     * menuIdA through menuIdG are seven consecutive integers, and menuIdH through menuIdT are
     * thirteen consecutive integers in a separate run.
     */
    public static int menuIdA = 2131296289;
    public static int menuIdB = 2131296290;
    public static int menuIdC = 2131296291;
    public static int menuIdD = 2131296292;
    public static int menuIdE = 2131296293;
    public static int menuIdF = 2131296294;
    public static int menuIdG = 2131296295;
    public static int menuIdH = 2131296732;
    public static int menuIdI = 2131296733;
    public static int menuIdJ = 2131296734;
    public static int menuIdK = 2131296735;
    public static int menuIdL = 2131296736;
    public static int menuIdM = 2131296737;
    public static int menuIdN = 2131296738;
    public static int menuIdO = 2131296739;
    public static int menuIdP = 2131296740;
    public static int menuIdQ = 2131296741;
    public static int menuIdR = 2131296742;
    public static int menuIdS = 2131296743;
    public static int menuIdT = 2131296744;
    /**
     * childIdA through childIdZ are twenty-six consecutive integers. Each field matches its
     * neighbour plus one, so an added or reordered entry must keep that sequence if other code
     * relies on it.
     */
    public static int childIdA = 2131296263;
    public static int childIdB = 2131296264;
    public static int childIdC = 2131296265;
    public static int childIdD = 2131296266;
    public static int childIdE = 2131296267;
    public static int childIdF = 2131296268;
    public static int childIdG = 2131296269;
    public static int childIdH = 2131296270;
    public static int childIdI = 2131296271;
    public static int childIdJ = 2131296272;
    public static int childIdK = 2131296273;
    public static int childIdL = 2131296274;
    public static int childIdM = 2131296275;
    public static int childIdN = 2131296276;
    public static int childIdO = 2131296277;
    public static int childIdP = 2131296278;
    public static int childIdQ = 2131296279;
    public static int childIdR = 2131296280;
    public static int childIdS = 2131296281;
    public static int childIdT = 2131296282;
    public static int childIdU = 2131296283;
    public static int childIdV = 2131296284;
    public static int childIdW = 2131296285;
    public static int childIdX = 2131296286;
    public static int childIdY = 2131296287;
    public static int childIdZ = 2131296288;

}
