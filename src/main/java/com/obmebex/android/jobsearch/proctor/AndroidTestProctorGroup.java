/*
 * Exposes a single A/B test as two boolean checks over the bucket the inherited group logic reads
 * from a ProctorResult. Each check passes the test name, the bucket's value, and -1 (the INACTIVE
 * value) as the default bucket.
 */
package com.obmebex.android.jobsearch.proctor;

import com.obmebex.proctor.common.ProctorResult;
import com.obmebex.proctor.consumer.AbstractGroups;

public class AndroidTestProctorGroup extends AbstractGroups {

    public enum Test {
        DROIDHOMEICONTST("droidhomeicontst");

        private final String name;

        Test(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * A shared instance built from ProctorResult.EMPTY.
     */
    public static final AndroidTestProctorGroup EMPTY = new AndroidTestProctorGroup(ProctorResult.EMPTY);

    public AndroidTestProctorGroup(final ProctorResult result) {
        super(result);
    }
    public boolean isDroidhomeicontstControl() {
        return isBucketActive(Test.DROIDHOMEICONTST.getName(),Droidhomeicontst.CONTROL.getValue(),-1);
    }
    public boolean isDroidhomeicontstTest() {
        return isBucketActive(Test.DROIDHOMEICONTST.getName(),Droidhomeicontst.TEST.getValue(),-1);
    }

    public static enum Droidhomeicontst {
        INACTIVE(-1, "inactive"),
        CONTROL(0, "control"),
        TEST(1, "test");

        private final int value;
        private final String name;
        private final String fullName;

        Droidhomeicontst(int value, String name) {
            this.value = value;
            this.name = name;
            // Joins the test name and bucket name, e.g. "droidhomeicontst-control"; getTest can
            // run here because it only returns a constant.
            this.fullName = getTest().getName() + "-" + name;
        }

        public Test getTest() {
            return Test.DROIDHOMEICONTST;
        }

        public int getValue() {
            return value;
        }

    }


}
