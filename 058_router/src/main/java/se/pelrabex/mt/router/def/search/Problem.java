/*
 * Bundles what one search run needs: the initial state, the move generator, the move applier and
 * the step cost function. AStarSearch reads them through the getters while expanding nodes.
 */
package se.pelrabex.mt.router.def.search;

class Problem {
  /**
   * Held as Object, so readers of getInitialState must cast it back to State.
   */
  private Object initialState;
  private MoveFunction actionGenerator;
  private MoveApplyer actionApplyer;
  private StepCostFunction stepCostFunction;

  public Problem(Object initialState,
                 MoveFunction actionsFunction,
                 MoveApplyer resultFunction,
                 StepCostFunction stepCostFunction) {
    this.initialState = initialState;
    actionGenerator = actionsFunction;
    actionApplyer = resultFunction;
    this.stepCostFunction = stepCostFunction;
  }

  public Object getInitialState() {
    return initialState;
  }

  public MoveFunction getActionGenerator() {
    return actionGenerator;
  }

  public MoveApplyer getResultFunction() {
    return actionApplyer;
  }

  public StepCostFunction getStepCostFunction() {
    return stepCostFunction;
  }
}
