// Stand-in for the platform's multi-tenant resource event types, which are not part of this project.
package kd.bos.govern.eventdata.types;

public abstract class MultiTenantResourceEvent {

    public String getName() {
        return getClass().getSimpleName();
    }

    public static class OverflowEvent extends MultiTenantResourceEvent {
        private static final OverflowEvent INSTANCE = new OverflowEvent();

        public static OverflowEvent getInstance() {
            return INSTANCE;
        }
    }

    public static class OverBorrowEvent extends MultiTenantResourceEvent {
        private static final OverBorrowEvent INSTANCE = new OverBorrowEvent();

        public static OverBorrowEvent getInstance() {
            return INSTANCE;
        }
    }
}
