package familymodel

/**
 * A family account member as typed in the invite form or picked from the employees: the id is
 * the employee's (0 for a new member).
 */
class FamilyMember(var name: String? = null, var phone: String? = null, val id: Int = 0)
