package cn.zendarel.shanpao.pedometersdk.flags;

public class BitFlags {
    public static boolean hasFlag(int flags, int check){
        return (flags & check) == check;
    }
}
