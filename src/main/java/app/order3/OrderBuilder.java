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
    private static OrderBuilder instance;

    /**
     * Double-checked creation. The field is not volatile, so only the synchronized block orders
     * the write.
     */
    public static OrderBuilder getInstance(){
        if(instance == null){
            synchronized (OrderBuilder.class) {
                if (instance == null) {
                    instance = new OrderBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance call builds a new builder with every field empty.
     */
    public void clearInstance(){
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
     * Setters return the static instance rather than this, so chaining works on the shared
     * builder.
     */
    public OrderBuilder setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return instance;
    }

    public OrderBuilder setOrder(OrderDraft order) {
        this.order = order;
        return instance;
    }

    public OrderBuilder setTariffName(String tariffName) {
        this.tariffName = tariffName;
        return instance;
    }

    public OrderBuilder setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
        return instance;
    }

    public OrderBuilder setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return instance;
    }

    public OrderBuilder setUrgent(boolean urgent) {
        this.urgent = urgent;
        return instance;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
