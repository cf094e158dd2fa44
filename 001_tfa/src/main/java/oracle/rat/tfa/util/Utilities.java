package oracle.rat.tfa.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

    public static String getDateTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
