/*
 * Holds one shared set of order-creation choices: a draft, a crew type, a tariff name and code,
 * requirements and an urgency flag. getInstance creates a single instance on first use with
 * double-checked locking. clearInstance drops it, so the next getInstance call starts with all
 * fields empty. Setters store the references they are given.
 */
package app.order3;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderBuilder {

    private OrderDraft order;
    private CrewType crewType;
    private String tariffName;
    private String tariffCode;
    private List<Requirement> requirements;
    private boolean urgent;
    /**
     * Shared instance: null until the first getInstance call, and null again after clearInstance.
     */
    private static OrderBuilder instance;

    public static OrderBuilder getInstance(){
        // Read into a local so the unlocked check and the return use the same value; the lock is
        // taken only while no instance exists.
        OrderBuilder result = instance;
        if(result == null){
            synchronized (OrderBuilder.class) {
                // Read again under the lock, because another thread may have created the instance
                // after the first check.
                result = instance;
                if (result == null) {
                    result = new OrderBuilder();
                    instance = result;
                }
            }
        }
        return result;
    }

    public void clearInstance(){
        // Only the static reference is cleared; callers still holding the old builder keep its
        // fields.
        instance = null;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public OrderDraft getOrder() {
        return order;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Setters return this, so chaining works on the builder they were called on.
     */
    public OrderBuilder setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    public OrderBuilder setOrder(OrderDraft order) {
        this.order = order;
        return this;
    }

    public OrderBuilder setTariffName(String tariffName) {
        this.tariffName = tariffName;
        return this;
    }

    public OrderBuilder setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
        return this;
    }

    public OrderBuilder setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return this;
    }

    public OrderBuilder setUrgent(boolean urgent) {
        this.urgent = urgent;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
