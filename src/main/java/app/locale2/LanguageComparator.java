package app.locale2;

import java.util.Comparator;

/**
 * Orders options as SYSTEM, then DEFAULT, then usual languages by code, with "ar" last.
 */
public class LanguageComparator implements Comparator<LanguageOption> {

    /**
     * Rank 0 for SYSTEM, 1 for DEFAULT, 2 for other USUAL codes and 3 for a USUAL option with code
     * "ar".
     */
    private int rank(LanguageOption option) {
        switch (option.getKind()) {
            case SYSTEM:
                return 0; // верх списка
            case DEFAULT:
                return 1;
            case USUAL:
            default:
                // Арабский язык (код "ar") — в самом низу списка
                if (option.getCode().equals("ar")) {
                    return 3;
                }
                return 2; // все остальные языки ("нижний блок")
        }
    }

    @Override
    public int compare(LanguageOption lhs, LanguageOption rhs) {
        Integer lhsRank = rank(lhs);
        Integer rhsRank = rank(rhs);

        // Only two rank-2 options are compared by code; every other pair compares by rank alone,
        // so two SYSTEM options compare as equal.
        if (lhsRank == 2 && rhsRank == 2) {
            // Обычные языки — только между собой
            return lhs.getCode().compareTo(rhs.getCode());
        } else {
            // Системный язык и язык по умолчанию — в верхней части, а арабский — в нижней
            return lhsRank.compareTo(rhsRank);
        }
    }
}
