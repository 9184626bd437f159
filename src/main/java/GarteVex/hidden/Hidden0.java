package GarteVex.hidden;

import java.lang.invoke.LambdaForm$Hidden;

import jdk.internal.vm.annotation.Hidden;

/**
 * Each method is native and receives the Class it acts on. Both annotations mark these frames as
 * hidden from stack traces.
 */
public class Hidden0 {
    @Hidden
    @LambdaForm$Hidden
    public static native void special_clinit_0_20(Class cls);

    @Hidden
    @LambdaForm$Hidden
    public static native void special_clinit_1_20(Class cls);

    @Hidden
    @LambdaForm$Hidden
    public static native void special_clinit_2_20(Class cls);

    @Hidden
    @LambdaForm$Hidden
    public static native void special_clinit_3_00(Class cls);

    @Hidden
    @LambdaForm$Hidden
    public static native void special_clinit_4_580(Class cls);

    @Hidden
    @LambdaForm$Hidden
    public static native void special_clinit_5_30(Class cls);
}
